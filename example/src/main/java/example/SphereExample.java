/*
 * Runs one JUnit test under Robolectric that drives the SDK end to end against a local HTTPS
 * server, then prints what the server received and what the SDK showed. The test plays both the
 * app and the host. It configures the SDK and brings an activity up, logs a property and an event,
 * and waits for the in-app message view. It then feeds a push message and a token to the push
 * service and stops the activity so the session closes and events upload. waitFor is the only
 * synchronization: it keeps running main-looper work between checks.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.galdetor.analytics.ParamBuilder;
import com.galdetor.analytics.SphereAnalytics;
import com.galdetor.message.SpherePushMessage;
import com.galdetor.sdk.R;
import com.google.firebase.messaging.RemoteMessage;
import com.pelledex.kanupaddle.MyFirebaseMessagingService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The SDK's example, run under Robolectric (the Android host here) against the stand-in server:
 * it does the app's and the host's part and prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class SphereExample {

    public static void main(String[] args) {
        // runClasses applies the RobolectricTestRunner declared on the class, so the example also
        // works as a plain program.
        Result result = JUnitCore.runClasses(SphereExample.class);
        // Traces are printed before exiting so a nonzero exit code comes with its cause.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a looper idle plus a 20 ms sleep, roughly ten seconds of sleeping,
        // before giving up.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that became true during the
        // last round still passes.
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("no " + what);
        }
    }

    @Test
    public void run() throws Exception {
        // The server is given the campaign JSON and an images folder to answer from; start takes
        // the keystore file for its TLS endpoint.
        StandInServer server = new StandInServer(new File("stubs/data/campaigns.json"), new File("stubs/data/images"));
        server.start(new File("stubs/server.p12"), "changeit");
        Context context = RuntimeEnvironment.getApplication();

        // The app configures the SDK, and the host brings an activity to the foreground.
        SphereAnalytics.configure(RuntimeEnvironment.getApplication(), "kanupaddle-demo");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Blocks until the server has logged a request under /message/, the SDK's first inbox
        // fetch after the activity came up.
        waitFor("fetch", () -> !server.received("/message/").isEmpty());

        SphereAnalytics.setUserProperty("boat", "kayak");
        SphereAnalytics.logEvent("purchase", new ParamBuilder().setParam("item", "paddle").setParam("price", 42));
        // The message counts as shown once its content view is in the activity's tree; title and
        // body are read right away, while the activity is still alive.
        waitFor("in-app message", () -> activity.findViewById(R.id.spr_iam_content) != null);
        String inAppMessage = ((TextView) activity.findViewById(R.id.spr_iam_title)).getText()
                + " - " + ((TextView) activity.findViewById(R.id.spr_iam_body)).getText();

        // The host hands a push message and a token to the app's push service.
        Map<String, String> data = new HashMap<>();
        data.put("sphere_analytics_type", "campaign");
        data.put("sphere_analytics_id", "push-1");
        data.put("sphere_analytics_title", "Dawn paddle");
        data.put("sphere_analytics_body", "The river is calm this morning.");
        data.put("sphere_analytics_img", "https://inbox.example:8886/images/banner.png");
        // setupService creates the service and runs its onCreate before the message is delivered.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("kanupaddle@fcm").setData(data).build());
        service.onNewToken("fcm-demo-token");
        // The same token and data map also go straight to SpherePushMessage.
        SpherePushMessage.setFcmToken("fcm-demo-token");
        SpherePushMessage.handleMessageReceived(data);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // The host sends the app to the background; the SDK closes the session and uploads.
        controller.pause().stop();
        // Advances the main looper's clock by one second, so tasks delayed during pause and stop
        // become due and run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("event batch", () -> !server.received("/event/").isEmpty());

        // get(0) cannot fail here because the earlier waitFor required a non-empty list.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("In-app message shown: " + inAppMessage);
        System.out.println("Collector received:");
        // Each line is a request the server logged under that path.
        server.received("/meta/").forEach(r -> System.out.println("  " + r));
        server.received("/event/").forEach(r -> System.out.println("  " + r));
        System.out.println("Inbox answered:");
        server.received("/message/").forEach(r -> System.out.println("  " + r));
        server.stop();
    }
}
