package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.turbo.TurbolinksRefreshLayout;

/**
 * Hosts a WebView inside a refresh layout and shows placeholder or screenshot views above it.
 */
public class TurbolinksView extends FrameLayout {
    public TurbolinksRefreshLayout refreshLayout = null;
    public View placeholderView = null;
    public ImageView screenshotView = null;
    public int screenshotOrientation = Configuration.ORIENTATION_UNDEFINED;

    public TurbolinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshLayout = new TurbolinksRefreshLayout(getContext(), null);
        addView(refreshLayout, 0);
    }

    private Bitmap getScreenshotBitmap() {
        // Skip the screenshot when no more than 10% of the total memory is free.
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        float percentageAvailable = freeSize / (float) totalSize;
        if (percentageAvailable <= 0.1) {
            return null;
        }

        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }

        Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        this.draw(c);
        return b;
    }

    /**
     * Attach a WebView into the TurbolinksView host for displaying.
     *
     * @param webView            The child WebView
     * @param showScreenshot     Show a screenshot of the existing view upon attaching the new view
     * @param refreshEnabled     If set, this view will have swipe to refresh enabled
     * @return false if the WebView is already attached to this view
     */
    public boolean attachWebView(WebView webView, boolean showScreenshot, boolean refreshEnabled) {
        ViewParent currentParent = webView.getParent();
        if (currentParent == refreshLayout) {
            return false;
        }
        refreshLayout.setEnabled(refreshEnabled);

        // Currently in another view, remove it there.
        if (webView.getParent() instanceof TurbolinksRefreshLayout) {
            TurbolinksRefreshLayout prevParentView = (TurbolinksRefreshLayout)webView.getParent();
            TurbolinksView parent = (TurbolinksView)prevParentView.getParent();
            if (showScreenshot
                    && !(parent.getContext() instanceof Activity && ((Activity)parent.getContext()).isFinishing())) {
                Bitmap screenshot = parent.getScreenshotBitmap();
                if (screenshot != null) {
                    parent.screenshotView = new ImageView(parent.getContext());
                    parent.screenshotView.setLayoutParams(new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    parent.screenshotView.setClickable(true);
                    parent.screenshotView.setImageBitmap(screenshot);
                    parent.screenshotOrientation = parent.getOrientation();
                    parent.addView(parent.screenshotView);
                }
            }
            try {
                prevParentView.removeView(webView);
            } catch (Exception ex) {
                // Retry the removal once if it throws.
                prevParentView.removeView(webView);
            }
        }

        // The WebView takes this view's background color.
        if (getBackground() instanceof ColorDrawable) {
            ColorDrawable bgColor = (ColorDrawable)getBackground();
            webView.setBackgroundColor(bgColor.getColor());
        }

        refreshLayout.addView(webView);
        return true;
    }

    /**
     * Show a placeholder over this view and hide the content view for a delay. Does nothing while a
     * screenshot taken in the current orientation is shown.
     * @param placeholder The View to show instead of the WebView while waiting.
     * @param contentView The View to hide until the delay has passed
     * @param revealDelay Delay in milliseconds before revealing contentView
     */
    public void showPlaceholder(View placeholder, final View contentView, int revealDelay) {
        if (screenshotView != null && screenshotOrientation == getOrientation()) {
            return;
        }

        removePlaceholders();
        placeholderView = placeholder;
        placeholderView.setClickable(true);
        addView(placeholderView);

        contentView.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.setVisibility(View.VISIBLE);
            }
        }, revealDelay);
    }

    public void removePlaceholders() {
        if (placeholderView != null) {
            removeView(placeholderView);
        }

        if (screenshotView != null) {
            removeView(screenshotView);
            screenshotView = null;
        }
    }

    /**
     * Retrieve the TurbolinksRefreshLayout associated with this View. You may alter its properties
     * to update the desired pull to refresh appearance/behavior.
     * @return TurbolinksRefreshLayout for this view.
     */
    public TurbolinksRefreshLayout getRefreshLayout() { return refreshLayout; }

    private int getOrientation() {
        return getContext().getResources().getConfiguration().orientation;
    }
}
