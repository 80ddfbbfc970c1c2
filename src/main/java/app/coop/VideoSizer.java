/*
 * Fits the video into the overlay layout while keeping its aspect ratio, and centers it, on the UI
 * thread.
 */
package app.coop;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.naruto.port.CoopActivity;

public final class VideoSizer implements Runnable {
    public final CoopActivity activity;
    public final int videoWidth;
    public final int videoHeight;

    public VideoSizer(CoopActivity activity, int videoWidth, int videoHeight) {
        this.activity = activity;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override public void run() {
        if (activity.surfaceView == null) {
            return;
        }
        // The smaller ratio wins: a 2400 by 1080 layout with 1280 by 720 video gives min(1.875,
        // 1.5) = 1.5, which yields a centered 1920 by 1080 view.
        float scale = Math.min(
                (float) activity.overlayLayout.getWidth() / videoWidth,
                (float) activity.overlayLayout.getHeight() / videoHeight);
        activity.surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                Math.round(videoWidth * scale),
                Math.round(videoHeight * scale),
                Gravity.CENTER));
    }
}
