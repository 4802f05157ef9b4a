/*
 * Tests in-app messages end to end under Robolectric. setUp waits until campaigns are fetched and
 * cached; after that, a logged "purchase" matches the "welcome" campaign and its views are added
 * to the activity. The message can be closed by a click, the back key or pausing the activity,
 * while a display listener records the shown, clicked and dismissed callbacks in order. Other
 * tests cover close options that keep the campaign hidden, the fetch interval and the 304 and
 * Last-Modified rules of MessageFetcher, shrinking of the image container, and UrlImageLoader
 * results after cancelAll. settle() drains the task queue and the main looper, so a test can
 * assert that nothing appeared.
 */
package com.galdetor.message.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.message.SphereInAppMessage;
import com.galdetor.message.SphereMessageDisplayListener;
import com.galdetor.message.common.UrlImageLoader;
import com.galdetor.message.storage.MessageCache;
import com.galdetor.message.storage.MessagePrefs;
import com.galdetor.message.taskqueue.TaskQueue;
import com.galdetor.sdk.R;
import com.galdetor.testing.TestEnv;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {
    private StandInServer server;
    private ActivityController<Activity> controller;
    private Activity activity;
    /**
     * Callback log in call order; JUnit creates a new test instance per test, so it starts empty
     * each time.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestEnv.resetSdk();
        server = TestEnv.server();
        TestEnv.configure(server);
        // The listener is registered before the activity is built, so the first showing is
        // recorded too.
        SphereInAppMessage.setMessageDisplayListener(new SphereMessageDisplayListener() {
            @Override
            public void messageShown(Activity activity, String campaignName) {
                shown.add("shown " + campaignName);
            }

            @Override
            public void messageClicked(Activity activity, String campaignName, String url) {
                shown.add("clicked " + url);
            }

            @Override
            public void messageDismissed(Activity activity, String campaignName) {
                shown.add("dismissed " + campaignName);
            }
        });
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // The Last-Modified preference is set only once a campaign fetch has completed, so this
        // waits for the initial fetch triggered by configure and the activity.
        TestEnv.await("campaigns cached", () -> MessagePrefs.getLastModified(TestEnv.app()) != null);
    }

    /** Lets the in-app queue finish what it was given, then runs the main looper. */
    private void settle() {
        // The queue goes first because the work it finishes may post to the main thread, which the
        // looper idle then runs.
        TaskQueue.getInstance().executeWithTimeout(null, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View showWelcome() {
        SphereAnalytics.logEvent("purchase", null);
        // The message's views are added on the main thread, and await idles the looper on every
        // poll until they appear.
        TestEnv.await("message shown", () -> activity.findViewById(R.id.spr_iam_content) != null);
        return activity.findViewById(R.id.spr_iam_content);
    }

    private Button footerButton(String text) {
        ViewGroup footer = activity.findViewById(R.id.spr_iam_footer);
        for (int i = 0; i < footer.getChildCount(); i++) {
            Button button = (Button) footer.getChildAt(i);
            // getText returns a CharSequence, hence contentEquals rather than equals.
            if (text.contentEquals(button.getText())) {
                return button;
            }
        }
        // Fails the test when no footer button has that label.
        throw new AssertionError("no button " + text);
    }

    @Test
    public void matchingEventShowsTheCampaignAndAClickIsTracked() throws Exception {
        List<String> opened = new ArrayList<>();
        SphereInAppMessage.setOpenLinkListener((a, url) -> opened.add(url));
        showWelcome();

        TextView title = activity.findViewById(R.id.spr_iam_title);
        assertEquals("Welcome aboard", title.getText().toString());
        // getTextSize is in pixels and is compared with a 0.01 tolerance.
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(Color.parseColor("#212121"), title.getCurrentTextColor());
        assertEquals("Paddle further with points.", ((TextView) activity.findViewById(R.id.spr_iam_body)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.spr_iam_image)).getDrawable());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.spr_iam_footer)).getChildCount());
        // The footer keeps the campaign's button order, with "Later" first.
        assertEquals("Later", ((Button) ((ViewGroup) activity.findViewById(R.id.spr_iam_footer)).getChildAt(0)).getText().toString());

        // The click closes the message synchronously: the view is gone, the link listener has the
        // URL, and the callbacks ran as shown, clicked, dismissed.
        footerButton("Shop").performClick();
        assertNull(activity.findViewById(R.id.spr_iam_content));
        assertEquals(Arrays.asList("kanupaddle://shop"), opened);
        assertEquals(Arrays.asList("shown Welcome", "clicked kanupaddle://shop", "dismissed Welcome"), shown);

        SphereAnalytics.requestUpload();
        TestEnv.await("click event", () -> TestEnv.eventNames(server).contains("@iamClicked"));
        // The viewed and clicked events are queued after the triggering "purchase" and arrive in
        // that order.
        assertEquals(Arrays.asList("purchase", "@iamViewed", "@iamClicked"), TestEnv.eventNames(server));
        JSONObject click = TestEnv.events(server).get(2).getJSONObject("param");
        assertEquals("welcome", click.getString("campaignId"));
        assertEquals("kanupaddle://shop", click.getString("linkUrl"));
        assertEquals("link", click.getString("clickAction"));
        // The close option sent with the click carries a count of 2, which the block below relies
        // on.
        assertEquals(2, click.getJSONObject("closeOption").getInt("count"));

        // Closed for two days: the same event today shows nothing.
        SphereAnalytics.logEvent("purchase", null);
        // Uploading makes sure the second "purchase" was processed, and settle then runs any
        // display work before the null check.
        TestEnv.uploadAndAwait(server, "purchase");
        settle();
        assertNull(activity.findViewById(R.id.spr_iam_content));
    }

    @Test
    public void backKeyClosesWithTheOuterCloseTypeForTheSession() {
        View content = showWelcome();
        View root = (View) content.getParent();
        // The key goes to the message root, the content view's parent, as an ACTION_UP back key.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(activity.findViewById(R.id.spr_iam_content));

        // A second matching event in the same session must not show the campaign again.
        SphereAnalytics.logEvent("purchase", null);
        TestEnv.uploadAndAwait(server, "purchase");
        settle();
        assertNull(activity.findViewById(R.id.spr_iam_content));
        assertTrue(shown.contains("dismissed Welcome"));
    }

    @Test
    public void leavingTheActivityDismissesTheMessage() {
        showWelcome();
        // Pausing alone is enough to remove the message and report a dismissal.
        controller.pause();
        assertNull(activity.findViewById(R.id.spr_iam_content));
        assertTrue(shown.contains("dismissed Welcome"));
    }

    @Test
    public void foregroundWithinTheFetchIntervalDoesNotFetchAgain() {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        // Only the fetch from setUp reached /message/; returning to the foreground within the
        // fetch interval adds none.
        assertEquals(1, TestEnv.received(server, "/message/").size());
    }

    @Test
    public void fetchRulesKeepTheCache() throws Exception {
        String cached = MessageCache.getPayload(TestEnv.app());
        MessageFetcher fetcher = new MessageFetcher(TestEnv.app());
        InAppMessageHandler handler = SphereInAppMessage.getMessageHandler();

        // Unchanged since the last fetch: 304, and the cache stays.
        server.setFetchInterval("60000");
        fetcher.fetch(TestEnv.app(), handler);
        List<StandInServer.Received> fetches = TestEnv.received(server, "/message/");
        assertEquals(304, fetches.get(fetches.size() - 1).status);
        assertEquals(cached, MessageCache.getPayload(TestEnv.app()));
        // The interval the server returned is applied to the fetcher and also stored in
        // MessagePrefs.
        assertEquals(60000L, fetcher.getFetchInterval());
        assertEquals(60000L, MessagePrefs.getFetchInterval(TestEnv.app()));

        // Without Last-Modified the fetch posts the cached campaigns, and the inbox answers the
        // unchanged one with its metadata alone; the campaign is rebuilt from the cache.
        MessagePrefs.setLastModified(TestEnv.app(), null);
        fetcher.fetch(TestEnv.app(), handler);
        fetches = TestEnv.received(server, "/message/");
        StandInServer.Received post = fetches.get(fetches.size() - 1);
        assertEquals("POST", post.method);
        assertEquals("welcome", post.body.getJSONArray("campaigns").getJSONObject(0).getString("id"));
        // The posted campaign carries the modified stamp kept with the cached campaign.
        assertEquals(1700000000000L, post.body.getJSONArray("campaigns").getJSONObject(0).getLong("modified"));
        assertNotNull(MessagePrefs.getLastModified(TestEnv.app()));
        settle();
        // Showing the campaign again proves the rebuilt campaign still matches "purchase".
        showWelcome();
    }

    @Test
    public void bodyTallerThanTheScrollViewShrinksTheImageToNothing() {
        // Inflated without a parent, so only the measure and layout calls below size it.
        ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.spr_iam_message, null);
        // A long text body.
        ((TextView) root.findViewById(R.id.spr_iam_body)).setHeight(2000);
        // At an exact 320 by 480, a 2000-pixel body leaves no room, and the layout pass must set
        // the image container's height to 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 480);
        assertEquals(0, root.findViewById(R.id.spr_iam_image_container).getLayoutParams().height);
    }

    @Test
    public void imageRequestAfterCancelAllGetsItsOwnResult() throws Exception {
        List<CountDownLatch> downloads = Arrays.asList(new CountDownLatch(1), new CountDownLatch(1));
        AtomicInteger started = new AtomicInteger();
        // Downloads are matched to latches in the order they start: the first started gets latch
        // 0, the second latch 1.
        UrlImageLoader loader = new UrlImageLoader(activity) {
            @Override
            public Bitmap fetchBitmap(String url) {
                // Each download runs until the test lets it end; cancelAll's interrupt does not
                // stop it.
                CountDownLatch end = downloads.get(started.getAndIncrement());
                while (end.getCount() > 0) {
                    try {
                        end.await();
                    } catch (InterruptedException e) {
                        // a cancelled download goes on
                    }
                }
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        };
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        String url = "https://inbox.example:8886/images/banner.png";
        assertTrue(loader.loadImage(url, callback("first", results)));
        TestEnv.await("first download", () -> started.get() == 1);
        // Cancels while the first download is still blocked on its latch.
        loader.cancelAll();
        // The same URL requested after cancelAll must start a download of its own, so started
        // reaches 2, instead of joining the cancelled one.
        assertTrue(loader.loadImage(url, callback("second", results)));
        TestEnv.await("second download", () -> started.get() == 2);

        // The first download finishes first and its callback must report a failure, being
        // cancelled; only then does the second one finish with a bitmap.
        downloads.get(0).countDown();
        TestEnv.await("first result", () -> results.size() == 1);
        downloads.get(1).countDown();
        TestEnv.await("second result", () -> results.size() == 2);
        assertEquals(Arrays.asList("first failed", "second image"), results);
    }

    private static UrlImageLoader.ImageCallback callback(String name, List<String> results) {
        return new UrlImageLoader.ImageCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                // A null bitmap is logged differently from onFailure, so the two outcomes stay
                // distinct in the results.
                results.add(name + (bitmap != null ? " image" : " null"));
            }

            @Override
            public void onFailure() {
                results.add(name + " failed");
            }
        };
    }
}
