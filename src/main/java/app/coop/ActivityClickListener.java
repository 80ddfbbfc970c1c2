/*
 * Dispatches clicks by kind. Kinds 0 and 1 forward to the NarutoActivity selection and editing
 * handlers, and any other kind starts a co-op connection from CoopActivity. Connecting saves the
 * typed address, hides the form, builds a surface plus a touch overlay in overlayLayout, and
 * starts a named reader thread with the address.
 */
package app.coop;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.naruto.port.CoopActivity;
import com.naruto.port.NarutoActivity;

import java.util.concurrent.CountDownLatch;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                NarutoActivity.toggleSelection((NarutoActivity) activity, v);
                return;
            case 1:
                NarutoActivity.stopEditing((NarutoActivity) activity, v);
                return;
            default: // conectar
            {
                CoopActivity coop = (CoopActivity) activity;
                String addr = coop.addressField.getText().toString().trim();
                // An empty or whitespace-only address stops here, before anything is saved or the
                // form is hidden.
                if (addr.isEmpty()) {
                    coop.statusText.setText("Digite o endereço do celular do seu amigo.");
                    return;
                }
                // The trimmed address is written under coop_address before the connection attempt,
                // so it is kept even if connecting later fails.
                coop.getSharedPreferences("coop", Activity.MODE_PRIVATE).edit().putString("coop_address", addr).apply();
                coop.statusText.setText("Conectando…");
                coop.contentLayout.setVisibility(View.GONE);
                // A fresh latch with count one replaces any earlier one before the surface
                // callback and the reader thread, which both receive coop, are created.
                coop.connectedLatch = new CountDownLatch(1);
                coop.surfaceView = new SurfaceView(coop);
                coop.surfaceView.getHolder().addCallback(new SurfaceCallback(coop));
                // The surface is added before the touch overlay, so
                // FrameLayout draws the overlay on top of it.
                coop.overlayLayout.addView(coop.surfaceView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
                coop.gameView = new TouchOverlayView(coop, new CoopLink(coop), false);
                coop.overlayLayout.addView(coop.gameView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                Thread t = new Thread(new ActivityTask(coop, addr, 0));
                t.setName("coop-reader");
                t.start();
                return;
            }
        }
    }
}
