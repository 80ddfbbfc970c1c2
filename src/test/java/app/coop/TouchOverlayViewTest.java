/*
 * Robolectric tests for TouchOverlayView's stick math, hit-testing and change-only reporting. The
 * listener records each onInputChanged call as "buttons lx ly lt rt", leaving out the right stick,
 * and the view is built with stretch off.
 */
package app.coop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchOverlayViewTest {
    final List<String> sent = new ArrayList<>();
    final TouchOverlayView view = new TouchOverlayView(RuntimeEnvironment.getApplication(), new StatsListener() {
        @Override public void onInputChanged(int buttons, int lx, int ly, int rx, int ry, int lt, int rt) {
            sent.add(buttons + " " + lx + " " + ly + " " + lt + " " + rt);
        }
        @Override public void onReset() {}
    }, false);

    @Test
    public void theStickHasADeadZoneAndReachesFullDeflectionAtItsEdge() {
        TouchStick stick = new TouchStick();
        // Radius 100: an offset of 5 falls in the dead zone and gives 0, while 50 gives about
        // 0.4565.
        TouchOverlayView.moveStick(stick, 5, 0, 100);
        assertEquals(0f, stick.axisX, 0f);
        TouchOverlayView.moveStick(stick, 50, 0, 100);
        assertEquals(0.4565f, stick.axisX, 0.0001f);
        // An offset of -300 is past the edge: the knob stops at -100 and the axis at -1.
        TouchOverlayView.moveStick(stick, 0, -300, 100);
        assertEquals(-1f, stick.axisY, 0.0001f);
        assertEquals(-100f, stick.knobY, 0.0001f);
        // Out-of-range values are clamped to -32767; 0.5 maps to 16384.
        assertEquals(-32767, TouchOverlayView.toAxisShort(-3f));
        assertEquals(16384, TouchOverlayView.toAxisShort(0.5f));
    }

    @Test
    public void theHitTestPicksTheClosestButtonForItsSizeAndSkipsOffOnes() {
        // A 1000x500 layout places the buttons, so their x, y and radius are set.
        view.layout(0, 0, 1000, 500);
        ControlButton shot = view.buttons[0], jump = view.buttons[1];
        assertSame(jump, view.buttonAt(jump.x, jump.y));
        // The hit area reaches past the drawn radius: 1.2 radii still hits, 1.3 misses, and a
        // button turned off never matches.
        assertSame(shot, view.buttonAt(shot.x + shot.radius * 1.2f, shot.y));
        assertNull(view.buttonAt(shot.x + shot.radius * 1.3f, shot.y));
        jump.off = true;
        assertNull(view.buttonAt(jump.x, jump.y));
        // With factor 1.4, a touch 1.5 radii from the gear does not count.
        assertEquals(false, TouchOverlayView.isTouchingButton(view.gearButton, view.gearButton.x + view.gearButton.radius * 1.5f, view.gearButton.y, 1.4f));
    }

    @Test
    public void sendStateReportsOnlyChanges() {
        // The first call reports the all-zero state and the second, unchanged, sends nothing.
        view.sendState();
        view.sendState();
        view.pressedButtons = 0x10000 | 0x1000 | 0x40000;
        view.leftStick.axisY = -1f;
        view.sendState();
        view.sendState();
        // Only 0x1000 (4096) shows in the buttons field while lt becomes 255; axisY -1 is reported
        // as ly 32767, the opposite sign.
        assertEquals("[0 0 0 0 0, 4096 0 32767 255 0]", sent.toString());
    }
}
