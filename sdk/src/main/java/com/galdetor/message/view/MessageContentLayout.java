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

/**
 * Dialog content layout whose width is capped by maxWidth. It shrinks the image container whenever
 * the content overflows its scroll view.
 */
public class MessageContentLayout extends LinearLayout {
    private static final String TAG = "MessageContentLayout";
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
            // Falls back to the full shortest side if the margin computation gives a non-positive
            // or non-shrinking width.
            this.maxWidth = shortestSide;
            // Leave a 7% margin on each side
            int i = shortestSide - (int) (shortestSide * 0.07f * 2.0f);
            if (i > 0 && i < shortestSide) {
                this.maxWidth = i;
            }
        } catch (Throwable th) {
            Logger.logException(th);
        }
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        try {
            int width = getRootView().getWidth();
            int height = getRootView().getHeight();
            // Only reacts when the root size changes, which prevents the setLayoutParams below
            // from retriggering itself on every pass.
            if (width != this.lastRootWidth || height != this.lastRootHeight) {
                this.lastRootWidth = width;
                this.lastRootHeight = height;
                ScrollView scrollView = (ScrollView) findViewById(R.id.spr_iam_content_scroll);
                ViewGroup viewGroup2 = (ViewGroup) findViewById(R.id.spr_iam_message_content);
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.spr_iam_image_container);
                // 0 is View.VISIBLE.
                if (frameLayout != null && frameLayout.getVisibility() == 0) {
                    int measuredHeight = viewGroup2.getMeasuredHeight();
                    int height2 = scrollView.getHeight();
                    ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                    if (layoutParams == null) {
                        return;
                    }
                    // Shrink the image so the content fits the scroll view, otherwise restore wrap_content
                    if (measuredHeight > height2) {
                        // Example: content 900, scroll 700, image 400 gives 400 - 200 = 200. An
                        // overflow taller than the image gives 0, not a negative height.
                        int measuredHeight2 = Math.max(0, frameLayout.getMeasuredHeight() - (measuredHeight - height2));
                        if (measuredHeight2 != layoutParams.height) {
                            if (Logger.isDebugEnabled()) {
                                Logger.logDebug(TAG, "onLayout, changed image height from " + layoutParams.height + " to " + measuredHeight2);
                            }
                            layoutParams.height = measuredHeight2;
                            frameLayout.setLayoutParams(layoutParams);
                        }
                    } else if (layoutParams.height != -2) {
                        if (Logger.isDebugEnabled()) {
                            Logger.logDebug(TAG, "onLayout, changed image height from " + layoutParams.height + " to -2");
                        }
                        layoutParams.height = -2;
                        frameLayout.setLayoutParams(layoutParams);
                        getParent().requestLayout();
                    }
                }
            }
        } catch (Throwable th) {
            Logger.logException(th);
        }
    }

    @Override
    protected void onMeasure(int i, int i2) {
        try {
            int size = View.MeasureSpec.getSize(i);
            int i3 = this.maxWidth;
            // Narrows only when the offered width exceeds the cap, and keeps the parent's measure
            // mode.
            if (i3 > 0 && i3 < size) {
                i = View.MeasureSpec.makeMeasureSpec(i3, View.MeasureSpec.getMode(i));
            }
        } catch (Throwable th) {
            Logger.logException(th);
        }
        super.onMeasure(i, i2);
    }
}
