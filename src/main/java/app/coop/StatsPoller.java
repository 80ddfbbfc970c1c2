/*
 * Polls native stats once a second, shows them in statsView and reposts itself. If the native
 * library is missing, it returns without reposting, which ends the polling.
 */
package app.coop;

import com.naruto.port.NarutoActivity;

public final class StatsPoller implements Runnable {
    public final NarutoActivity activity;

    public StatsPoller(NarutoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        float[] v;
        try {
            v = NarutoActivity.nativeStatsValues();
        } catch (UnsatisfiedLinkError e) {
            return; // lib ainda não carregada
        }
        activity.statsView.setValues(v);
        activity.statsHandler.postDelayed(this, 1000);
    }
}
