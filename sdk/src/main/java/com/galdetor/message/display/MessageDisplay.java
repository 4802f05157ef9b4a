/*
 * Shows one in-app message at a time over the current activity's content view. show() loads any
 * image on the calling thread, then posts inflation to the main thread, which adds the view to
 * android.R.id.content. The busy flag is shared with the main-thread code and is what refuses a
 * second message; removeView() and every error path clear it. Clicks, outside taps and back
 * presses go to the listener as onAction calls, and the listener then decides whether to call
 * hide(). dismiss() removes a message without a user close when its activity is leaving.
 */
package com.galdetor.message.display;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdetor.core.util.Logger;
import com.galdetor.message.common.UrlImageLoader;
import com.galdetor.message.model.InAppMessage;
import com.galdetor.message.model.MessageContent;
import com.galdetor.message.view.MessageRootLayout;
import com.galdetor.message.view.SafeClickListener;
import com.galdetor.message.view.SafeTouchListener;
import com.galdetor.sdk.R;

/**
 * Shows one in-app message at a time over the current activity's content.
 */
public class MessageDisplay {

    /**
     * Callbacks for the message's life: shown, an action (link or close, with its close type,
     * action id and option), hidden, and an error that means the message never appeared.
     */
    public interface MessageDisplayListener {
        void onShown(Activity activity, InAppMessage message);

        void onAction(Activity activity, InAppMessage message, String url, MessageContent.CloseType closeType, String actionId, MessageContent.CloseOption closeOption);

        void onHidden(Activity activity, InAppMessage message, boolean closedByUser);

        void onError(InAppMessage message, String errorMessage);
    }

    private final MessageDisplayListener listener;
    private final UrlImageLoader imageLoader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because show() reads and sets it on the caller's thread, while the posted runnable
     * and removeView() clear it on the main thread.
     */
    private volatile boolean busy = false;
    /**
     * Set together with shownMessage only after the view is attached; removeView() clears both.
     */
    private View messageView;
    private InAppMessage shownMessage;

    public MessageDisplay(Context context, MessageDisplayListener listener) {
        this.listener = listener;
        this.imageLoader = new UrlImageLoader(context);
    }

    public UrlImageLoader getImageLoader() {
        return imageLoader;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Runs off the main thread: the image is loaded first, then the view is added on the main
     * thread. Returns false when the message can't be shown.
     */
    public boolean show(final Activity activity, final InAppMessage message) {
        // There is no queue: while one message is up or being prepared, the caller gets false and
        // must offer the message again later.
        if (busy || activity == null || message == null || message.content == null) {
            return false;
        }
        // Set before the image fetch, so a show() that arrives during a slow download is refused
        // as well.
        busy = true;

        final String imageUrl = message.content.getImageUrl();
        // The fetch blocks the current thread; a message without an image URL skips it and keeps a
        // null bitmap.
        final Bitmap bitmap = imageUrl != null ? imageLoader.fetchBitmap(imageUrl) : null;
        // A URL whose image can't be loaded drops the whole message rather than showing it without
        // the picture.
        if (imageUrl != null && bitmap == null) {
            busy = false;
            listener.onError(message, "Failed to load image: " + imageUrl);
            return false;
        }

        // From here, true only means the view was scheduled; any failure while building it reaches
        // the listener through onError, not through the return value.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity may finish between the post and the run, so this check is
                    // repeated on the main thread.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        busy = false;
                        listener.onError(message, "Activity is gone.");
                        return;
                    }
                    View view = inflate(activity, message, bitmap);
                    ViewGroup parent = activity.findViewById(android.R.id.content);
                    // MATCH_PARENT makes the root cover the whole content area, so its touch
                    // listener receives every tap.
                    parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Focus goes to the message view, so it receives key input instead of the
                    // activity's own views.
                    view.requestFocus();
                    messageView = view;
                    shownMessage = message;
                    listener.onShown(activity, message);
                } catch (Throwable t) {
                    Logger.logException(t);
                    busy = false;
                    listener.onError(message, String.valueOf(t.getMessage()));
                }
            }
        });
        return true;
    }

    /**
     * onHidden fires only when a view was actually detached, so a second hide() for the same
     * message reports nothing. The view removed is whichever one is showing.
     */
    public void hide(final Activity activity, final InAppMessage message, final boolean closedByUser) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (removeView()) {
                    listener.onHidden(activity, message, closedByUser);
                }
            }
        });
    }

    /**
     * Removes the message without a user close, for an activity that is leaving.
     */
    public void dismiss(Activity activity) {
        // The view was inflated from the activity, so its context identifies the owner; a message
        // shown in another activity is left alone. Unlike hide(), this runs on the calling thread.
        if (messageView != null && messageView.getContext() == activity) {
            // Captured first because removeView() clears shownMessage.
            InAppMessage message = shownMessage;
            if (removeView()) {
                listener.onHidden(activity, message, false);
            }
        }
    }

    /**
     * Clears the state and busy even when nothing is attached, and returns true only if the view
     * was removed from a parent.
     */
    private boolean removeView() {
        View view = messageView;
        messageView = null;
        shownMessage = null;
        busy = false;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            return true;
        }
        return false;
    }

    /**
     * Runs inline on the main thread, so a hide() from a click handler removes the view before the
     * handler returns.
     */
    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Builds the view tree from the message content. The layout is inflated with no parent, so the
     * size comes from the addView call in show().
     */
    private View inflate(final Activity activity, final InAppMessage message, Bitmap bitmap) {
        final MessageContent content = message.content;
        final MessageRootLayout root = (MessageRootLayout) LayoutInflater.from(activity).inflate(R.layout.spr_iam_message, null);
        View contentView = root.findViewById(R.id.spr_iam_content);
        ViewGroup messageContent = root.findViewById(R.id.spr_iam_message_content);
        View imageContainer = root.findViewById(R.id.spr_iam_image_container);
        TextView title = root.findViewById(R.id.spr_iam_title);
        TextView body = root.findViewById(R.id.spr_iam_body);

        if (content.layout != null) {
            contentView.setBackgroundColor(content.layout.backgroundColor);
            // Removing and adding the image container makes it the last child, so TEXT_IMAGE puts
            // the text first and the image after it.
            if (content.layout.type == MessageContent.MessageLayout.TEXT_IMAGE) {
                messageContent.removeView(imageContainer);
                messageContent.addView(imageContainer);
            }
        }
        // Text is hidden only for IMAGE_ONLY; content with no layout shows both title and body.
        boolean showText = content.layout == null || content.layout.type != MessageContent.MessageLayout.IMAGE_ONLY;
        applyText(title, showText ? content.title : null);
        applyText(body, showText ? content.body : null);

        // The image needs a loaded bitmap and a layout other than TEXT_ONLY; otherwise its
        // container is GONE and takes no space.
        if (bitmap != null && (content.layout == null || content.layout.type != MessageContent.MessageLayout.TEXT_ONLY)) {
            ((ImageView) root.findViewById(R.id.spr_iam_image)).setImageBitmap(bitmap);
            final MessageContent.ImageSpec image = content.image;
            if (image.hasAction()) {
                imageContainer.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        listener.onAction(activity, message, image.linkUrl, image.closeType, MessageContent.ActionType.LINK.getValue(), new MessageContent.CloseOption());
                    }
                });
            }
        } else {
            imageContainer.setVisibility(View.GONE);
        }

        if (content.link != null) {
            // When no close timing is given, a link click reports the TODAY close type.
            final MessageContent.CloseType closeType = content.closeTiming != null ? content.closeTiming.type : MessageContent.CloseType.TODAY;
            messageContent.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    listener.onAction(activity, message, content.link.url, closeType, MessageContent.ActionType.LINK.getValue(), new MessageContent.CloseOption());
                }
            });
        }

        applyButton(activity, message, (Button) root.findViewById(R.id.spr_iam_main_button), content.mainButton);
        LinearLayout footer = root.findViewById(R.id.spr_iam_footer);
        // Width 0 with weight 1 splits the footer evenly, so three buttons each take a third of
        // the row.
        for (MessageContent.Button spec : content.buttons) {
            Button button = new Button(activity);
            footer.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            applyButton(activity, message, button, spec);
        }
        footer.setVisibility(content.buttons.isEmpty() ? View.GONE : View.VISIBLE);

        final MessageContent.CloseSetting outer = content.closeSetting;
        if (outer != null) {
            root.setBackgroundColor(outer.backgroundColor);
        }
        // Returning true consumes every touch, so taps never reach the activity underneath. Only a
        // finger lift with an active outer close setting closes the message.
        root.setOnTouchListener(new SafeTouchListener() {
            @Override
            public boolean onSafeTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && outer != null && outer.isActive()) {
                    closeByOuter(activity, message, outer);
                }
                return true;
            }
        });
        // Back press uses the outer close setting when it is active. Otherwise it hides the
        // message at once as a user close, without an onAction call.
        root.setBackPressListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (outer != null && outer.isActive()) {
                    closeByOuter(activity, message, outer);
                } else {
                    hide(activity, message, true);
                }
            }
        });
        return root;
    }

    /**
     * A close reports a null URL and the CLOSE action id; the listener decides whether to hide.
     */
    private void closeByOuter(Activity activity, InAppMessage message, MessageContent.CloseSetting outer) {
        listener.onAction(activity, message, null, outer.type, MessageContent.ActionType.CLOSE.getValue(), new MessageContent.CloseOption());
    }

    /**
     * A null spec hides the view. The style is applied on top of the current typeface, and gravity
     * changes only when an alignment is given.
     */
    private static void applyText(TextView view, MessageContent.TextSpec spec) {
        if (spec == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(spec.text);
        view.setTextSize(spec.size);
        view.setTextColor(spec.color);
        if (spec.align != null) {
            view.setGravity(spec.align.getGravity());
        }
        view.setTypeface(view.getTypeface(), spec.style);
    }

    /**
     * Button is a TextView, so applyText styles its label. A background color of 0 keeps the
     * default button background. A click reports the spec's own action id and option.
     */
    private void applyButton(final Activity activity, final InAppMessage message, Button view, final MessageContent.Button spec) {
        if (spec == null) {
            view.setVisibility(View.GONE);
            return;
        }
        applyText(view, spec.text);
        if (spec.backgroundColor != 0) {
            view.setBackgroundColor(spec.backgroundColor);
        }
        view.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                listener.onAction(activity, message, spec.linkUrl, spec.closeType, spec.clickAction, spec.clickOption);
            }
        });
    }
}
