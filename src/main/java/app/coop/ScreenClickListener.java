package app.coop;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.naruto.port.NarutoActivity;

import java.util.ArrayList;

/** Botão de modo de tela. */
public final class ScreenClickListener implements View.OnClickListener {
    public final SettingsPanel owner;
    public final int screen;
    public final ArrayList items;

    public ScreenClickListener(SettingsPanel panel, int idx, ArrayList opt) {
        owner = panel;
        screen = idx;
        items = opt;
    }

    @Override
    public final void onClick(View v) {
        SettingsPanel panel = owner;
        Context ctx = panel.getContext();
        int idx = screen;
        LauncherUtils.saveIntSetting(ctx, "ui_screen", idx);
        panel.highlightOption(items, idx);
        // Only index 1 means stretched. The choice is saved both as the "ui_screen" index and the
        // "stretch" boolean, then applied to the controls and the native side.
        boolean stretched = idx == 1;
        SharedPreferences prefs = panel.callbacks.prefs;
        prefs.edit().putBoolean("stretch", stretched).apply();
        panel.callbacks.activity.controls.setStretch(stretched);
        // If the native library is not linked, the call is skipped, but the settings above stay
        // saved.
        try {
            NarutoActivity.nativeSetStretch(stretched);
        } catch (UnsatisfiedLinkError e) {
        }
    }
}
