/*
 * Applies a HUD visibility choice: index 1 hides the on-screen controls and any other index shows
 * them, and the choice is saved as ui_hide_hud 1 or 0.
 */
package app.coop;

import com.naruto.port.NarutoActivity;

import java.util.function.IntConsumer;

public final class HudToggleConsumer implements IntConsumer {
    public final SettingsPanel panel;

    public HudToggleConsumer(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void accept(int v) {
        boolean hideHud = v == 1;
        NarutoActivity activity = panel.callbacks.activity;
        activity.controls.setHidden(hideHud);
        LauncherUtils.saveIntSetting(activity, "ui_hide_hud", hideHud ? 1 : 0);
    }
}
