/*
 * A LinearLayout that caps its own width and shrinks its image container so the message content
 * fits its scroll view. onMeasure clamps the width spec to maxWidth, which the constructor
 * computes once from the device's shortest side. onLayout runs the image adjustment only when the
 * root view's size differs from the last size it recorded. Both methods log and swallow any
 * Throwable.
 */
package com.galdetor.message.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galdetor.core.util.DeviceInfo;
import com.galdetor.core.util.Logger;
import com.galdetor.sdk.R;

public class MessageContentLayout extends LinearLayout {
    private static final String TAG = "MessageContentLayout";
    /**
     * Root size seen at the last adjustment. Starting at 0 makes the first layout with a nonzero
     * root run the check.
     */
    private int lastRootHeight;
    private int lastRootWidth;
    private int maxWidth;

    public MessageContentLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.maxWidth = 0;
        this.lastRootWidth = 0;
        this.lastRootHeight = 0;
        try {
            int shortestSide = DeviceInfo.getShortestSide(context);
            this.maxWidth = shortestSide;
            // Leave a 7% margin on each side
            int narrowedWidth = shortestSide - (int) (shortestSide * 0.07f * 2.0f);
            // Example: a shortest side of 1080 gives 1080 - 151 = 929. If narrowing does not give
            // a smaller positive width, maxWidth stays at the shortest side, and a shortest side
            // of 0 leaves it at 0, which disables clamping.
            if (narrowedWidth > 0 && narrowedWidth < shortestSide) {
                this.maxWidth = narrowedWidth;
            }
        } catch (Throwable t) {
            // If DeviceInfo throws, maxWidth stays 0 and onMeasure never clamps.
            Logger.logException(t);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        try {
            int width = getRootView().getWidth();
            int height = getRootView().getHeight();
            // The size is recorded before the resize, so the layout pass that setLayoutParams
            // triggers sees an unchanged root and does not adjust again.
            if (width != this.lastRootWidth || height != this.lastRootHeight) {
                this.lastRootWidth = width;
                this.lastRootHeight = height;
                ScrollView scrollView = findViewById(R.id.spr_iam_content_scroll);
                ViewGroup messageContent = findViewById(R.id.spr_iam_message_content);
                FrameLayout frameLayout = findViewById(R.id.spr_iam_image_container);
                // A missing or hidden image container means no change, and the new root size is
                // still recorded.
                if (frameLayout != null && frameLayout.getVisibility() == View.VISIBLE) {
                    // The measured heights come from the pass just completed. A missing content or
                    // scroll view throws a NullPointerException, which the catch below logs.
                    int contentHeight = messageContent.getMeasuredHeight();
                    int scrollHeight = scrollView.getHeight();
                    ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                    if (layoutParams == null) {
                        // Returning here keeps the recorded size, so no retry happens until the
                        // root size changes again.
                        return;
                    }
                    // Shrink the image so the content fits the scroll view, otherwise restore wrap_content
                    if (contentHeight > scrollHeight) {
                        // Example: content 900, scroll 700, image 400 gives 400 - 200 = 200. An
                        // overflow taller than the image gives 0, not a negative height.
                        int imageHeight = Math.max(0, frameLayout.getMeasuredHeight() - (contentHeight - scrollHeight));
                        // Writing only when the height differs avoids requesting layouts that
                        // would change nothing.
                        if (imageHeight != layoutParams.height) {
                            if (Logger.isDebugEnabled()) {
                                Logger.logDebug(TAG, "onLayout, changed image height from " + layoutParams.height + " to " + imageHeight);
                            }
                            layoutParams.height = imageHeight;
                            frameLayout.setLayoutParams(layoutParams);
                        }
                    } else if (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        if (Logger.isDebugEnabled()) {
                            Logger.logDebug(TAG, "onLayout, changed image height from " + layoutParams.height + " to -2");
                        }
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        frameLayout.setLayoutParams(layoutParams);
                        getParent().requestLayout();
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            // Clamps only when maxWidth is set and smaller than the offered size, keeping the
            // original mode. Example: offered 1080 with maxWidth 929 becomes 929.
            if (this.maxWidth > 0 && this.maxWidth < size) {
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(this.maxWidth, View.MeasureSpec.getMode(widthMeasureSpec));
            }
        } catch (Throwable t) {
            Logger.logException(t);
        }
        // Outside the try, so the superclass always measures, even after an exception.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
