/*
 * Applies a screen mode choice. It saves the mode, highlights it, and sets stretch in the stored
 * preference, on the on-screen controls and on the native side.
 */
package app.coop;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.naruto.port.NarutoActivity;

import java.util.ArrayList;

/** Botão de modo de tela. */
public final class ScreenClickListener implements View.OnClickListener {
    public final SettingsPanel panel;
    public final int screen;
    public final ArrayList<TextView> items;

    public ScreenClickListener(SettingsPanel panel, int screen, ArrayList<TextView> items) {
        this.panel = panel;
        this.screen = screen;
        this.items = items;
    }

    @Override
    public final void onClick(View v) {
        Context ctx = panel.getContext();
        LauncherUtils.saveIntSetting(ctx, "ui_screen", screen);
        panel.highlightOption(items, screen);
        // Only mode 1 means stretched, and any other mode turns stretch off. The choice is stored
        // both as the int ui_screen and as the boolean stretch.
        boolean stretched = screen == 1;
        SharedPreferences prefs = panel.callbacks.prefs;
        prefs.edit().putBoolean("stretch", stretched).apply();
        panel.callbacks.activity.controls.setStretch(stretched);
        try {
            NarutoActivity.nativeSetStretch(stretched);
        } catch (UnsatisfiedLinkError e) {
        }
    }
}
