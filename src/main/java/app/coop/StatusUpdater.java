/*
 * Runs on the UI thread to clear overlays and show connection status text; state 0 means the
 * connect failed, and any other value means a disconnect.
 */
package app.coop;

import com.naruto.port.CoopActivity;

public final class StatusUpdater implements Runnable {
    public final int state; 
    public final CoopActivity activity;

    public StatusUpdater(CoopActivity activity, int state) {
        this.state = state;
        this.activity = activity;
    }

    @Override public void run() {
        switch (state) {
            case 0: activity.removeOverlays();
                activity.statusText.setText("Não consegui conectar. O amigo ativou o co-op e reiniciou o jogo? Os dois estão no mesmo Wi-Fi?");
                break;
            default: activity.removeOverlays();
                activity.statusText.setText("Desconectado.");
        }
    }
}
