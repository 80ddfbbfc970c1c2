/*
 * Exercises the game screen's touch controls and options panel under Robolectric. Touches go to
 * the controls view and are read back from its last reported button mask and stick values. The
 * gear opens the options panel, whose rows save settings at once through LauncherUtils. Apply and
 * redetect are checked against those saved settings, and apply hands off to the launcher and
 * finishes the screen. The credits and co-op entries open their own screens. setting reads with -1
 * as the default, so an unsaved key is told apart from a saved 0.
 */
package com.naruto.port;

import static com.naruto.port.Ui.click;
import static com.naruto.port.Ui.find;
import static com.naruto.port.Ui.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.coop.ControlButton;
import app.coop.LauncherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class GameScreenTest {
    static int setting(String key) {
        return LauncherUtils.getIntSetting(RuntimeEnvironment.getApplication(), key, -1);
    }

    @Test
    public void aTouchOnAControlIsSentTowardsTheEngineWithItsMask() {
        NarutoActivity activity = Ui.game();
        ControlButton jump = activity.controls.buttons[1];
        Ui.touch(activity.controls, MotionEvent.ACTION_DOWN, jump.x, jump.y);
        // buttons[1] reports the mask 4096 while held and 0 once lifted, the same value the co-op
        // host sees.
        assertEquals(4096, activity.controls.lastButtons);
        Ui.touch(activity.controls, MotionEvent.ACTION_UP, jump.x, jump.y);
        assertEquals(0, activity.controls.lastButtons);
        // With default settings no stats view is built.
        assertNull(activity.statsView);
    }

    @Test
    public void theGearOpensTheOptionsAndContinueClosesThem() {
        NarutoActivity activity = Ui.game();
        assertEquals(View.GONE, activity.options.getVisibility());
        ControlButton gear = activity.controls.gearButton;
        Ui.touch(activity.controls, MotionEvent.ACTION_DOWN, gear.x, gear.y);
        assertEquals(View.VISIBLE, activity.options.getVisibility());
        // Changing a row keeps the panel open and shows the apply button.
        click(row(activity.options, "Taxa de quadros"), "45");
        // the rest of the gesture on the gear does not open the panel again, which would drop the change
        Ui.touch(activity.controls, MotionEvent.ACTION_MOVE, gear.x + 2, gear.y);
        Ui.touch(activity.controls, MotionEvent.ACTION_UP, gear.x + 2, gear.y);
        // The apply button still showing proves the panel was not rebuilt by the gear gesture's
        // move and up.
        assertEquals(View.VISIBLE, activity.options.applyButton.getVisibility());
        click(activity.options, "CONTINUAR JOGANDO");
        assertEquals(View.GONE, activity.options.getVisibility());
    }

    @Test
    public void whatIsHeldWhenTheGearIsTappedIsReleasedBeforeTheOptionsOpen() {
        NarutoActivity activity = Ui.game();
        ControlButton jump = activity.controls.buttons[1], gear = activity.controls.gearButton;
        // The stick point sits 1.5 radii above its center, past its edge, which gives the largest
        // leftY, 32767.
        float[] a = {jump.x, jump.y}, up = {activity.controls.stickCenterX, activity.controls.stickCenterY - activity.controls.stickRadius * 1.5f}, g = {gear.x, gear.y};
        Ui.touch(activity.controls, MotionEvent.ACTION_DOWN, a);
        // Pointer index 1 goes down while pointer 0 still holds jump, so a button and the stick
        // are active together.
        Ui.touch(activity.controls, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, up);
        assertEquals(4096, activity.controls.lastButtons);
        assertEquals(32767, activity.controls.lastLeftY);
        // A third pointer lands on the gear; everything held must be released before the panel
        // opens, so nothing stays pressed behind it.
        Ui.touch(activity.controls, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, up, g);
        assertEquals(View.VISIBLE, activity.options.getVisibility());
        assertEquals(0, activity.controls.lastButtons);
        assertEquals(0, activity.controls.lastLeftY);
    }

    @Test
    public void aChangedRowIsSavedAndApplyRestartsThroughTheLauncher() {
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        assertEquals(View.GONE, activity.options.applyButton.getVisibility());
        click(row(activity.options, "Taxa de quadros"), "30");
        // Choosing 30 is saved as 0, not as 30, and at once, before apply.
        assertEquals(0, setting("ui_fps"));
        click(row(activity.options, "Modo desempenho"), "SIM");
        assertEquals(1, setting("ui_performance"));
        assertEquals(View.VISIBLE, activity.options.applyButton.getVisibility());
        activity.options.applyButton.performClick();
        // Apply starts the launcher and finishes this screen, so the saved settings go through the
        // launcher again.
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenFormatAndHideButtonsAreSavedAndApplied() {
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        click(row(activity.options, "Formato da tela"), "Esticar");
        assertEquals(1, setting("ui_screen"));
        // Esticar writes both ui_screen and the stretch flag in the screen's own preferences, and
        // the controls take it at once.
        assertTrue(activity.getSharedPreferences("naruto", Context.MODE_PRIVATE).getBoolean("stretch", false));
        assertTrue(activity.controls.stretched);
        click(row(activity.options, "Ocultar botões na tela"), "SIM");
        assertEquals(1, setting("ui_hide_hud"));
        assertTrue(activity.controls.hidden);
        // A fresh game screen reads both choices back from storage.
        NarutoActivity again = Ui.game();
        assertTrue(again.controls.hidden);
        assertTrue(again.controls.stretched);
    }

    @Test
    public void redetectWritesTheDetectedProfile() {
        // The tier 2 profile is saved first, which the panel shows as FORTE.
        LauncherUtils.saveSettings(RuntimeEnvironment.getApplication(), LauncherUtils.buildProfile(2));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 GiB of total memory; with it redetect picks tier 0, FRACO, and rewrites
        // ui_fps to 3.
        memory.totalMem = 3L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        assertNotNull(find(activity.options, "Perfil deste celular: FORTE"));
        click(activity.options, "REDETECTAR");
        assertEquals(0, setting("ui_profile"));
        assertEquals(3, setting("ui_fps"));
        assertNotNull(find(activity.options, "Perfil deste celular: FRACO"));
        // Redetect changed settings, so apply appears.
        assertEquals(View.VISIBLE, activity.options.applyButton.getVisibility());
    }

    @Test
    public void creditsAndJoiningAFriendOpenTheirScreens() {
        NarutoActivity activity = Ui.game();
        Ui.openOptions(activity);
        // ABRIR shows the credits dialog; ENTRAR then starts the co-op screen without finishing
        // this one, so going back returns here.
        click(activity.options, "ABRIR");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(activity.options, "ENTRAR");
        assertEquals(CoopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }
}
