/*
 * Hands the video surface to CoopActivity for the decoder and clears it when the surface goes
 * away.
 */
package app.coop;

import android.view.SurfaceHolder;

import com.naruto.port.CoopActivity;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final CoopActivity activity;

    public SurfaceCallback(CoopActivity activity) {
        this.activity = activity;
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        activity.videoSurface = holder.getSurface();
        // Counting down lets the receiver thread waiting in ActivityTask configure its decoder.
        activity.connectedLatch.countDown();
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { activity.videoSurface = null; }
}
