/*
 * Robolectric tests of the controls editor and the FPS panel on a 780x360 dp landscape screen. The
 * editing helper opens the game, then the options, then taps EDITAR. Each test checks its changes
 * on the live activity, then opens a fresh game screen through Ui.game to show that the saved
 * state is read back.
 */
package com.naruto.port;

import static com.naruto.port.Ui.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.coop.ControlButton;
import app.coop.StatsOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.coop.LauncherUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class ControlsEditorTest {
    static NarutoActivity editing() {
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        click(activity.options, "EDITAR");
        return activity;
    }

    @Test
    public void editedControlsAreMovedResizedTurnedOffAndKept() {
        NarutoActivity activity = editing();
        assertEquals(View.GONE, activity.options.getVisibility());
        assertEquals(View.VISIBLE, activity.editorPanel.getVisibility());
        assertTrue(activity.controls.editing);
        ControlButton jump = activity.controls.buttons[1];
        float startX = jump.x, startRadius = jump.radius;
        // Dragging the jump button by (-100, -40) moves its centre by the same amount.
        Ui.touch(activity.controls, MotionEvent.ACTION_DOWN, jump.x, jump.y);
        Ui.touch(activity.controls, MotionEvent.ACTION_MOVE, jump.x - 100, jump.y - 40);
        Ui.touch(activity.controls, MotionEvent.ACTION_UP, jump.x - 100, jump.y - 40);
        assertEquals(startX - 100, jump.x, 0.5f);
        assertEquals("Pulo (A)", activity.editorLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.offButton.getVisibility());
        // Progress 100 is scale 1.5, so the radius grows to 1.5 times its start.
        shadowOf(activity.scaleBar).getOnSeekBarChangeListener().onProgressChanged(activity.scaleBar, 100, true);
        assertEquals(1.5f * startRadius, jump.radius, 0.5f);
        click(activity.editorPanel, "DESLIGAR");
        assertTrue(jump.off);
        assertEquals("LIGAR", activity.offButton.getText().toString());
        click(activity.editorPanel, "PRONTO");
        assertFalse(activity.controls.editing);
        assertEquals(View.GONE, activity.editorPanel.getVisibility());

        // A new game screen restores position, scale and off state from the saved layout.
        ControlButton kept = Ui.game().controls.buttons[1];
        assertEquals(jump.x, kept.x, 0.5f);
        assertEquals(1.5f, kept.scale, 0f);
        assertTrue(kept.off);
    }

    @Test
    public void resetBringsTheDefaultLayoutBack() {
        NarutoActivity activity = editing();
        ControlButton shot = activity.controls.buttons[0];
        float defaultX = shot.x;
        Ui.touch(activity.controls, MotionEvent.ACTION_DOWN, shot.x, shot.y);
        Ui.touch(activity.controls, MotionEvent.ACTION_MOVE, shot.x - 80, shot.y);
        Ui.touch(activity.controls, MotionEvent.ACTION_UP, shot.x - 80, shot.y);
        // Progress 20 is opacity 0.15 + 0.20 = 0.35.
        shadowOf(activity.opacityBar).getOnSeekBarChangeListener().onProgressChanged(activity.opacityBar, 20, true);
        assertEquals(0.35f, activity.controls.opacity, 0.001f);
        // PADRÃO goes through resetControls: position, cleared fraction, opacity 1 and slider 85
        // all return to their defaults.
        click(activity.editorPanel, "PADRÃO");
        assertEquals(defaultX, shot.x, 0.01f);
        assertTrue(Float.isNaN(shot.fractionX));
        assertEquals(1f, activity.controls.opacity, 0f);
        assertEquals(85, activity.opacityBar.getProgress());
        // A fresh screen also loads the default, so the reset was saved, not just shown.
        assertTrue(Float.isNaN(Ui.game().controls.buttons[0].fractionX));
    }

    @Test
    public void theFpsPanelShowsTheEngineValuesCollapsesAndKeepsItsPlace() throws Exception {
        // The panel exists only when ui_stats is non-zero.
        LauncherUtils.saveIntSetting(RuntimeEnvironment.getApplication(), "ui_stats", 1);
        NarutoActivity activity = Ui.game();
        StatsOverlayView stats = activity.statsView;
        assertEquals(View.VISIBLE, stats.getVisibility());
        assertEquals(8, stats.values.length);
        // A tap 16 dp from the right edge and 14 dp down collapses the panel; its width is 74 dp
        // once the posted layout has run.
        Ui.tap(stats, stats.getWidth() - 16 * stats.density, 14 * stats.density);
        assertTrue(stats.collapsed);
        Ui.idle();
        assertEquals(Math.round(74 * stats.density), stats.getLayoutParams().width);
        Ui.tap(stats, 5, 5);
        assertFalse(stats.collapsed);
        // A drag of (200, 80) moves the panel by that much and saves the position.
        Ui.touch(stats, MotionEvent.ACTION_DOWN, 10, 10);
        Ui.touch(stats, MotionEvent.ACTION_MOVE, 210, 90);
        Ui.touch(stats, MotionEvent.ACTION_UP, 210, 90);
        assertEquals(200f, stats.getX(), 0.01f);
        assertEquals(80f, activity.getSharedPreferences("naruto", Context.MODE_PRIVATE).getFloat("stats_y", 0), 0.01f);

        // The new screen puts the panel back at its saved place.
        StatsOverlayView again = Ui.game().statsView;
        assertEquals(200f, again.getX(), 0.01f);
        assertEquals(80f, again.getY(), 0.01f);
        assertNotEquals(null, again.values);
    }
}
