/*
 * Draws an on-screen gamepad and turns multi-touch input into a button bitmask, two analogue
 * sticks and two trigger values, which it reports to the listener only when one of them changes.
 * In play mode each new pointer gets a role from where it lands: button, left stick, right stick
 * or close. Each touch event that is not locked then rebuilds the mask and the stick axes from
 * every pointer still down. In edit mode the same touches select, drag and resize the buttons, the
 * left stick and the stick's start zone. Those positions are stored as fractions of the view size
 * in SharedPreferences, and recalculateLayout turns them back into pixels. onDraw advances the
 * press animations and keeps redrawing while anything is still moving.
 */
package app.coop;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay de controles por toque: botões, analógico e modo de edição do layout.
 * Cada botão guarda posição e tamanho fraccionados para sobreviver à rotação.
 */
public final class TouchOverlayView extends View {
    /**
     * Tip positions of the four fingers drawn by icon case 3, in icon units. Entry r pairs with
     * tentacleY[r].
     */
    public static final float[] tentacleX = { -0.80f, -0.30f, 0.30f, 0.80f };
    public static final float[] tentacleY = { -0.50f, -0.92f, -0.92f, -0.50f };

    /**
     * Distance in pixels from (x, y) to the button centre. The radius term is multiplied by zero,
     * so the result is the plain Euclidean distance. For example, a centre at (100, 100) and a
     * point at (103, 104) give 5.
     */
    public static float distanceToButton(ControlButton buttonConfig, float x, float y) {
        return (float) Math.hypot(Math.max(Math.abs(x - buttonConfig.x) - buttonConfig.radius * 0.0f, 0), y - buttonConfig.y);
    }

    /**
     * Clamps to -1..1 and scales to a signed 16-bit axis. For example, 0.5 gives round(16383.5) =
     * 16384, and -2 is clamped to -1 and gives -32767, so -32768 never occurs.
     */
    public static int toAxisShort(float value) {
        float clamped = Math.max(-1f, Math.min(1f, value));
        return Math.round(clamped * 32767f);
    }

    /**
     * Marks the stick as unowned and zeroes its axes. Origin, knob and springFactor are left as
     * they are, so drawStick can still interpolate from the last origin.
     */
    public static void resetStick(TouchStick stickState) {
        stickState.pointerId = -1;
        stickState.axisX = 0f;
        stickState.axisY = 0f;
    }

    /**
     * Replaces the alpha byte of color, clamping alpha to 0..255. For example,
     * withAlpha(0xFFE08A00, 235) gives 0xEBE08A00, and an alpha of 300 is treated as 255.
     */
    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Moves pressAmount one frame toward 1 while pressed or 0 while released. It returns true
     * while the target is still not reached, so onDraw knows to request another frame.
     */
    public static boolean stepButtonAnim(ControlButton buttonConfig, boolean pressed, float animationStep) {
        float targetValue = pressed ? 1f : 0f;
        if (buttonConfig.pressAmount == targetValue) return false;
        // The rise takes 70 ms and the fall takes 260 ms. At a 16 ms frame that is about 0.229 per
        // frame pressing (5 frames) and 0.0615 per frame releasing (17 frames).
        float step = animationStep / (pressed ? 70f : 260f);
        buttonConfig.pressAmount = pressed ? Math.min(1f, buttonConfig.pressAmount + step) : Math.max(0f, buttonConfig.pressAmount - step);
        return buttonConfig.pressAmount != targetValue;
    }

    /**
     * tolerance is a multiple of the radius. For example, 1.4 on a 40 px button accepts points
     * closer than 56 px to the centre.
     */
    public static boolean isTouchingButton(ControlButton buttonConfig, float x, float y, float tolerance) {
        return distanceToButton(buttonConfig, x, y) < buttonConfig.radius * tolerance;
    }

    /**
     * Receives input changes, edit-mode toggles, selection info and the close/reset action.
     */
    public final StatsListener listener;
    /**
     * Only stored and invalidated here; the drawing code shown does not read it.
     */
    public boolean stretched;

    public final SharedPreferences prefs;
    /**
     * The on-screen action buttons. Their masks are the bits sent in the low 16 bits by sendState,
     * and they also key the saved layout entries and pick the badge colour in drawLabel.
     */
    public final ControlButton[] buttons = {
        new ControlButton(16384, "X", "Tiro (X)", 2, 1, 0.210f, 0.770f, 0.118f),
        new ControlButton(4096, "A", "Pulo (A)", 3, 1, 0.450f, 0.820f, 0.094f),
        new ControlButton(8192, "B", "Granada (B)", 5, 1, 0.250f, 0.500f, 0.078f),
        new ControlButton(32768, "Y", "Soco (Y)", 6, 1, 0.460f, 0.550f, 0.070f),
        new ControlButton(32, "BK", "Voltar (Back)", 12, 5, 0.330f, 0.078f, 0.048f),
        new ControlButton(16, "ST", "Pausa (Start)", 13, 5, 0.200f, 0.078f, 0.048f)
    };

    /**
     * The close/edit button. It is hit-tested separately at 1.4 radii, is drawn in every mode, and
     * its pressAmount animates with editing instead of with a mask bit.
     */
    public final ControlButton gearButton = new ControlButton(8388608, "", "", 17, 1, 0.085f, 0.075f, 0.040f);

    /**
     * OR of the masks of the buttons currently held. Bits 0x10000 and 0x20000 become the left and
     * right trigger values in sendState.
     */
    public int pressedButtons;

    /**
     * Left stick state. A pointer only claims it by starting inside the configured zone and within
     * 1.8 stick radii of stickCenter.
     */
    public final TouchStick leftStick = new TouchStick();
    /**
     * Right stick state, driven by touches on rightStickButton and limited to actionRadius.
     */
    public final TouchStick rightStick = new TouchStick();

    // papel de cada ponteiro no modo de jogo
    private static final int ROLE_NONE      = 0;
    /**
     * Pointer roles fixed at touch-down. ROLE_NONE is the lookup default for pointers with no
     * entry.
     */
    private static final int ROLE_BUTTON    = 1;
    private static final int ROLE_LEFT_STICK = 2;
    private static final int ROLE_RIGHT_STICK   = 3;
    private static final int ROLE_CLOSE   = 4;

    /**
     * Maps pointer id to role. Entries are removed when a pointer lifts and are all cleared on
     * DOWN, cancel, hide, edit start and close.
     */
    public final SparseIntArray pointerRoles = new SparseIntArray();

    /**
     * Maximum knob travel in pixels for the left and right sticks, set by recalculateLayout.
     */
    public float stickRadius, actionRadius;

    /**
     * Whether the close button was held in the previous event. It makes the close action fire only
     * on the transition from not held to held.
     */
    public boolean closeTouched;
    /**
     * Last values sent to the listener. lastButtons starts at -1, which no 16-bit mask equals, so
     * the first sendState always notifies.
     */
    public int lastButtons = -1, lastLeftX, lastLeftY, lastRightX, lastRightY, lastLeftTrigger, lastRightTrigger;

    /**
     * View size cached by recalculateLayout. Every fraction-to-pixel conversion uses it.
     */
    public float viewWidth, viewHeight;

    /**
     * Overlay opacity in play mode, kept in 0.15..1 by setOpacity.
     */
    public float opacity = 1.0f;
    /**
     * Multiplier on the left stick radius, limited to 0.5..2 when set through setSelectedScale.
     */
    public float stickScale = 1.0f;
    /**
     * When true, play mode draws only a faded close button and ignores every touch except the
     * close button.
     */
    public boolean hidden;

    /**
     * Saved left stick centre as a fraction of width. NaN means recalculateLayout uses the default
     * position.
     */
    public float stickFractionX = Float.NaN;
    /**
     * Same as stickFractionX but as a fraction of height.
     */
    public float stickFractionY = Float.NaN;

    /** área onde o analógico pode ser iniciado, em frações da tela */
    public float zoneLeft = 0f;
    /**
     * zoneTop, zoneRight and zoneBottom complete the stick start rectangle. The edit-mode handles
     * keep the rectangle at least 0.12 wide and high.
     */
    public float zoneTop = 0f;
    public float zoneRight = 0.5f;
    public float zoneBottom = 1f;

    /**
     * Edit mode flag. It switches onTouchEvent to layout editing and onDraw to the editing view.
     */
    public boolean editing;
    /**
     * Button chosen in edit mode. It is never set together with stickSelected.
     */
    public ControlButton selected;
    public boolean stickSelected;
    /**
     * Whether the current edit gesture moves a button, the stick or a zone corner. It is set only
     * on DOWN.
     */
    public boolean dragging;
    /**
     * Offset from the finger to the dragged centre, so the control does not jump under the finger.
     */
    public float dragOffsetX, dragOffsetY;
    /**
     * Zone corner being dragged: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, or -1 for
     * none.
     */
    public int resizeHandle = -1;
    /**
     * Pointer that owns the edit gesture. Moves by other pointers are ignored.
     */
    public int activePointerId = -1;
    /**
     * Set when the close button fires. All input is swallowed until the whole gesture ends with UP
     * or CANCEL.
     */
    public boolean gestureLocked;
    /**
     * Button whose mask is 0x01000000, found in the constructor. It becomes the base of the right
     * stick and is never added to the button mask.
     */
    public ControlButton rightStickButton;
    /**
     * Rest centre of the left stick in pixels. Touches on the left stick always anchor here.
     */
    public float stickCenterX, stickCenterY;

    /**
     * Time of the current frame, and time of the last frame that kept animating. Zero means the
     * next frame uses a 16 ms step.
     */
    public long frameTime, lastInvalidateTime;
    /**
     * Oscillating 0..1 value that drives the glow, flame sway and flame size while the 0x20000
     * button is held.
     */
    public float pulse = 0.5f;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path iconPath = new Path();
    /**
     * Reused for rectangles while drawing, so nothing is allocated per frame.
     */
    public final RectF scratchRect = new RectF();
    /**
     * Unit square in the button's radius-scaled space, used for rounded-square shapes.
     */
    public final RectF unitRect = new RectF(-1f, -1f, 1f, 1f);

    /**
     * Shape and icon paths built once in the constructor in unit coordinates, where 1 equals the
     * control radius.
     */
    public final Path hexPath = new Path();
    public final Path diamondPath = new Path();
    public final Path sparklePath = new Path();
    public final Path dropPath = new Path();

    /**
     * Dash pattern for the zone outline, sized from the height in onSizeChanged.
     */
    public DashPathEffect dashEffect;
    /** meia largura da forma de pílula, em unidades do raio */
    public float pillWidth = 1f;

    /**
     * Gradients are defined in unit coordinates and rely on the canvas being scaled to the control
     * radius when they are used.
     */
    public final RadialGradient stickIdleShader;
    public final RadialGradient buttonIdleShader;
    public final RadialGradient stickPressedShader;
    public final RadialGradient buttonPressedShader;
    public final LinearGradient rimShader;
    public final LinearGradient buttonRimShader;
    public final LinearGradient buttonRimPressedShader;
    public final RadialGradient glowShader;
    public final RadialGradient glowPressedShader;

    /**
     * Prepares paints, shaders and unit paths, then loads the saved layout. Pixel positions remain
     * unset until onSizeChanged calls recalculateLayout.
     */
    public TouchOverlayView(Context context, StatsListener listener, boolean stretched) {
        super(context);
        this.listener = listener;
        this.stretched = stretched;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        iconFillPaint.setStyle(Paint.Style.FILL);
        iconStrokePaint.setStyle(Paint.Style.STROKE);
        iconStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        iconStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Labels and badges are centred horizontally. onDraw switches to left alignment briefly
        // for the zone caption and then restores this.
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));

        setHapticFeedbackEnabled(true);

        // botão que serve de base ao analógico direito
        for (int i = 0; i < buttons.length; i++) {
            ControlButton buttonConfig = buttons[i];
            // Leaves rightStickButton null when no button carries mask 0x01000000. Every
            // right-stick path checks for null.
            if (buttonConfig.mask == 0x01000000) rightStickButton = buttonConfig;
        }

        // The focus is offset up and left with radius 1.6, giving a highlight toward the top-left
        // of the unit circle.
        stickIdleShader = new RadialGradient(-0.3f, -0.4f, 1.6f,
                new int[] { 0xFFFFEE6A, 0xFFF2B000 }, null, Shader.TileMode.CLAMP);
        buttonIdleShader = new RadialGradient(-0.3f, -0.4f, 1.6f,
                new int[] { 0xFFFFFFD0, 0xFFFFD000 }, null, Shader.TileMode.CLAMP);
        stickPressedShader = new RadialGradient(-0.3f, -0.4f, 1.6f,
                new int[] { 0xFFC8F060, 0xFF6FA800 }, null, Shader.TileMode.CLAMP);
        buttonPressedShader = new RadialGradient(-0.3f, -0.4f, 1.6f,
                new int[] { 0xFFEFFFB0, 0xFF9CE020 }, null, Shader.TileMode.CLAMP);
        rimShader = new LinearGradient(0f, -1f, 0f, 1f, 0xFF0B0712, 0xFF0B0712, Shader.TileMode.CLAMP);
        buttonRimShader = new LinearGradient(0f, -1f, 0f, 1f, 0xFF0B0712, 0xFF0B0712, Shader.TileMode.CLAMP);
        buttonRimPressedShader = new LinearGradient(0f, -1f, 0f, 1f, 0xFF0B0712, 0xFF0B0712, Shader.TileMode.CLAMP);
        // Glow stays transparent-free up to half of its 1.7 radius and then fades out toward the
        // edge.
        glowShader = new RadialGradient(0f, 0f, 1.7f,
                new int[] { 0xB0FFE13A, 0x00FFE13A }, new float[] { 0.5f, 1f }, Shader.TileMode.CLAMP);
        glowPressedShader = new RadialGradient(0f, 0f, 1.7f,
                new int[] { 0xB09CFF4A, 0x009CFF4A }, new float[] { 0.5f, 1f }, Shader.TileMode.CLAMP);

        // formas (unidade = raio do botão)
        for (int i = 0; i < 6; i++) {
            // Six vertices at radius 1.1, starting at -90 degrees so the first point is at the
            // top.
            double angle = Math.toRadians(60 * i - 90);
            float pointX = (float) (1.1 * Math.cos(angle)), pointY = (float) (1.1 * Math.sin(angle));
            if (i == 0) hexPath.moveTo(pointX, pointY); else hexPath.lineTo(pointX, pointY);
        }
        hexPath.close();
        // Small diamond in unit space, built once here.
        diamondPath.moveTo(0, -0.1f); diamondPath.lineTo(0.06f, 0); diamondPath.lineTo(0, 0.1f);
        diamondPath.lineTo(-0.06f, 0); diamondPath.close();
        // One sparkle ray pointing right. drawStick draws it four times rotated by 90 degrees
        // around the stick base.
        sparklePath.moveTo(0.9f, 0); sparklePath.lineTo(0.74f, -0.08f);
        sparklePath.lineTo(0.78f, 0); sparklePath.lineTo(0.74f, 0.08f); sparklePath.close();
        // Closed flame outline used by icon case 7, drawn full size and again scaled down as an
        // inner core.
        dropPath.moveTo(0.05f, -0.98f);
        dropPath.cubicTo(0.15f, -0.62f, 0.62f, -0.38f, 0.60f, 0.18f);
        dropPath.cubicTo(0.58f, 0.62f, 0.30f, 0.90f, 0.00f, 0.90f);
        dropPath.cubicTo(-0.32f, 0.90f, -0.60f, 0.62f, -0.60f, 0.20f);
        dropPath.cubicTo(-0.60f, -0.12f, -0.40f, -0.30f, -0.34f, -0.52f);
        dropPath.cubicTo(-0.18f, -0.40f, -0.12f, -0.30f, -0.12f, -0.18f);
        dropPath.cubicTo(-0.12f, -0.50f, -0.02f, -0.78f, 0.05f, -0.98f);
        dropPath.close();

        // Layout entries are keyed by mask, so two buttons sharing a mask would share saved
        // values.
        prefs = context.getSharedPreferences("controls_layout", Context.MODE_PRIVATE);
        loadLayout();
    }

    /**
     * Turns stored fractions and defaults into pixels. Call it after any size or fraction change;
     * it does nothing while the view has no size.
     */
    public void recalculateLayout() {
        viewWidth = getWidth(); viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        for (ControlButton buttonConfig : buttons) layoutButton(buttonConfig);
        layoutButton(gearButton);
        // For example, with a 1000 px tall view and stickScale 1, stickRadius is 150 px.
        stickRadius = viewHeight * 0.150f * stickScale;
        // The right stick travel matches its base button radius, or falls back to 13% of the
        // height.
        actionRadius = rightStickButton != null ? rightStickButton.radius : viewHeight * 0.130f;
        // The default centre is measured from the height on both axes. For a 2000x1000 view it is
        // (440, 800).
        stickCenterX = Float.isNaN(stickFractionX) ? viewHeight * 0.440f : stickFractionX * viewWidth;
        stickCenterY = Float.isNaN(stickFractionY) ? viewHeight * 0.800f : stickFractionY * viewHeight;
    }

    /** Converte a posição salva (fraccionada) ou a padrão em px. */
    public void layoutButton(ControlButton buttonConfig) {
        // radius is defaultSize times height times scale, so a 0.1 size at 1000 px and scale 1.5
        // gives 150 px.
        buttonConfig.radius = buttonConfig.defaultSize * viewHeight * buttonConfig.scale;
        // A NaN fractionX means the button was never placed. The default x is then measured from
        // the right edge in height units, so in a 2000x1000 view a defaultRight of 0.2 gives x =
        // 1800.
        if (!Float.isNaN(buttonConfig.fractionX)) { buttonConfig.x = buttonConfig.fractionX * viewWidth; buttonConfig.y = buttonConfig.fractionY * viewHeight; }
        else { buttonConfig.x = viewWidth - buttonConfig.defaultRight * viewHeight; buttonConfig.y = buttonConfig.defaultTop * viewHeight; }
    }

    /**
     * Returns the enabled button whose centre is closest relative to its own radius, or null. A
     * point within the hit range of two buttons goes to the one it is deeper inside.
     */
    public ControlButton buttonAt(float x, float y) {
        ControlButton found = null; float best = Float.MAX_VALUE;
        for (ControlButton buttonConfig : buttons) {
            if (buttonConfig.off) continue;
            // Shape 3 gets a tighter 1.15 radius hit range; the other shapes accept 1.25 radii.
            float tolerance = (buttonConfig.shape == 3 ? 1.15f : 1.25f) * buttonConfig.radius;
            float d = distanceToButton(buttonConfig, x, y);
            if (d < tolerance && d / buttonConfig.radius < best) { best = d / buttonConfig.radius; found = buttonConfig; }
        }
        return found;
    }

    /**
     * Claims a stick for a pointer. The left stick is anchored at stickCenter and the right stick
     * at its base button, so only the knob starts at the finger.
     */
    public void beginTouch(TouchStick stickState, int pointerId, float x, float y) {
        stickState.pointerId = pointerId;
        stickState.originX = x; stickState.originY = y;
        if (stickState == leftStick) { stickState.originX = stickCenterX; stickState.originY = stickCenterY; }
        if (stickState == rightStick && rightStickButton != null) {
            stickState.originX = rightStickButton.x; stickState.originY = rightStickButton.y;
        }
        stickState.knobX = x; stickState.knobY = y;
        // springFactor 1 puts the release animation at its start.
        stickState.axisX = 0f; stickState.axisY = 0f; stickState.springFactor = 1.0f;
    }

    /**
     * Reads the layout saved by saveLayout. Missing keys fall back to NaN fractions, scale 1,
     * enabled, full opacity and the left half of the screen as the stick zone.
     */
    public void loadLayout() {
        for (ControlButton buttonConfig : buttons) {
            buttonConfig.fractionX = prefs.getFloat("x_" + buttonConfig.mask, Float.NaN);
            buttonConfig.fractionY = prefs.getFloat("y_" + buttonConfig.mask, Float.NaN);
            buttonConfig.scale = prefs.getFloat("s_" + buttonConfig.mask, 1.0f);
            buttonConfig.off = prefs.getBoolean("off_" + buttonConfig.mask, false);
        }
        opacity = prefs.getFloat("opacity", 1.0f);
        stickScale = prefs.getFloat("stick_s", 1.0f);
        stickFractionX = prefs.getFloat("stick_x", Float.NaN);
        stickFractionY = prefs.getFloat("stick_y", Float.NaN);
        zoneLeft = prefs.getFloat("zone_l", 0f);
        zoneTop = prefs.getFloat("zone_t", 0f);
        zoneRight = prefs.getFloat("zone_r", 0.5f);
        zoneBottom = prefs.getFloat("zone_b", 1f);
    }

    /**
     * Writes every layout value with apply, which stores in the background. NaN fractions are
     * stored too, so untouched controls keep using their defaults after reload.
     */
    public void saveLayout() {
        SharedPreferences.Editor editor = prefs.edit();
        for (ControlButton buttonConfig : buttons) {
            editor.putFloat("x_" + buttonConfig.mask, buttonConfig.fractionX);
            editor.putFloat("y_" + buttonConfig.mask, buttonConfig.fractionY);
            editor.putFloat("s_" + buttonConfig.mask, buttonConfig.scale);
            editor.putBoolean("off_" + buttonConfig.mask, buttonConfig.off);
        }
        editor.putFloat("opacity", opacity);
        editor.putFloat("stick_s", stickScale);
        editor.putFloat("stick_x", stickFractionX);
        editor.putFloat("stick_y", stickFractionY);
        editor.putFloat("zone_l", zoneLeft);
        editor.putFloat("zone_t", zoneTop);
        editor.putFloat("zone_r", zoneRight);
        editor.putFloat("zone_b", zoneBottom);
        editor.apply();
    }

    /**
     * Clamps the knob to maxRadius, applies an 8% dead zone, and rescales so the axes still reach
     * 1 at the edge. For maxRadius 100, a drag of (50, 0) gives ratio 0.5, mapped (0.5-0.08)/0.92
     * = 0.457 and axisX 0.457. A drag of 5 px gives 0, and a drag of 150 px gives 1.
     */
    public static void moveStick(TouchStick stickState, float x, float y, float maxRadius) {
        float dx = x - stickState.originX, dy = y - stickState.originY;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > maxRadius) { dx *= maxRadius / distance; dy *= maxRadius / distance; }
        stickState.knobX = stickState.originX + dx; stickState.knobY = stickState.originY + dy;
        float ratio = Math.min(1f, distance / maxRadius);
        float deadzone = 0.08f;
        float mapped = ratio < deadzone ? 0f : (ratio - deadzone) / (1f - deadzone);
        // magnitude converts the raw ratio to the mapped one. dx/maxRadius already equals ratio
        // times the direction, so multiplying gives mapped times the direction. The floor of 1e-6
        // avoids dividing by zero.
        float magnitude = distance > 0 ? mapped / Math.max(ratio, 1e-6f) : 0f;
        stickState.axisX = (dx / maxRadius) * magnitude;
        stickState.axisY = (dy / maxRadius) * magnitude;
    }

    /**
     * Packs the current state and notifies the listener only if some value differs from the last
     * send.
     */
    public void sendState() {
        int buttons = pressedButtons & 0xFFFF;
        // Y is negated because screen y grows downward, so dragging up gives a positive axis.
        int lx = toAxisShort(leftStick.axisX), ly = toAxisShort(-leftStick.axisY);
        int rx = toAxisShort(rightStick.axisX), ry = toAxisShort(-rightStick.axisY);
        // The triggers are digital: mask bits 0x10000 and 0x20000 map to 255 or 0.
        int lt = (pressedButtons & 0x10000) != 0 ? 255 : 0;
        int rt = (pressedButtons & 0x20000) != 0 ? 255 : 0;
        if (buttons != lastButtons || lx != lastLeftX || ly != lastLeftY || rx != lastRightX || ry != lastRightY || lt != lastLeftTrigger || rt != lastRightTrigger) {
            lastButtons = buttons; lastLeftX = lx; lastLeftY = ly; lastRightX = rx; lastRightY = ry; lastLeftTrigger = lt; lastRightTrigger = rt;
            listener.onInputChanged(buttons, lx, ly, rx, ry, lt, rt);
        }
    }

    public void setOpacity(float value) {
        // Values are clamped to 0.15..1 and saved immediately.
        opacity = Math.max(0.15f, Math.min(1f, value));
        saveLayout(); invalidate();
    }

    public void setHidden(boolean value) {
        hidden = value;
        // Hiding releases everything and sends the zeroed state, so nothing stays pressed while
        // the controls are invisible.
        if (value) { pressedButtons = 0; pointerRoles.clear(); resetStick(leftStick); resetStick(rightStick); sendState(); }
        invalidate();
    }

    public void setStretch(boolean value) { stretched = value; invalidate(); }

    /**
     * Entering edit mode zeroes input and unhides the overlay. Leaving it saves the layout. Either
     * way the selection is cleared and reported.
     */
    public void setEditing(boolean value) {
        if (editing == value) return;
        editing = value;

        if (editing) {
            // a edição começa sem nenhum controle pressionado
            hidden = false; pressedButtons = 0; pointerRoles.clear(); resetStick(leftStick); resetStick(rightStick); sendState();
        } else saveLayout();
        selected = null; stickSelected = false; listener.onEditingChanged(value); notifySelection(); invalidate();
    }

    /* edição visual */

    public void setSelectedScale(float scale) {
        // The clamp applies to the stick and to buttons alike.
        scale = Math.max(0.5f, Math.min(2.0f, scale));
        // A button's current pixel centre is frozen into its fractions first. Otherwise
        // recalculateLayout would move a default-placed button while resizing it.
        if (stickSelected) stickScale = scale;
        else if (selected != null) { selected.scale = scale; selected.fractionX = selected.x / viewWidth; selected.fractionY = selected.y / viewHeight; }
        recalculateLayout(); saveLayout(); invalidate();
    }

    public void setSelectedOff(boolean value) {
        if (selected == null) return;
        selected.off = value; saveLayout(); notifySelection(); invalidate();
    }

    /**
     * Reports what is selected: the stick (not disableable), a button with its name and off state,
     * or nothing with scale 1.
     */
    public void notifySelection() {
        if (stickSelected) listener.onSelectionChanged("Analógico", stickScale, false, false);
        else if (selected != null) listener.onSelectionChanged(selected.name, selected.scale, selected.off, true);
        else listener.onSelectionChanged(null, 1f, false, false);
    }

    public float getOpacity() { return opacity; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Edit mode always consumes the event and never sends input.
        if (editing) {
            int action = event.getActionMasked(), actionIndex = event.getActionIndex();

            if (gestureLocked) {
                // A locked gesture is ignored until it ends.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) gestureLocked = false;
            } else {
            if (action == MotionEvent.ACTION_DOWN) {
                float x = event.getX(actionIndex), y = event.getY(actionIndex);
                // Only DOWN starts an edit gesture. Later pointers never take over a drag in
                // progress.
                activePointerId = event.getPointerId(actionIndex); dragging = false; resizeHandle = -1;
                // A touch on the close button only arms it. The exit happens on UP if the finger
                // is still over it.
                if (isTouchingButton(gearButton, x, y, 1.4f)) { closeTouched = true; activePointerId = -1; }
                else {
                // alças de redimensionamento da área nos cantos
                float maxResize = viewHeight * 0.070f;
                // Zone corners are checked before controls, so a corner that overlaps a button
                // starts a resize.
                float rLeft = zoneLeft * viewWidth, rRight = zoneRight * viewWidth;
                float rTop = zoneTop * viewHeight, rBottom = zoneBottom * viewHeight;
                float[] handleXs = { rLeft, rRight, rLeft, rRight }, handleYs = { rTop, rTop, rBottom, rBottom };
                int handle = -1;
                for (int index = 0; index < 4; index++)
                    if (Math.hypot(x - handleXs[index], y - handleYs[index]) < maxResize) { handle = index; break; }
                resizeHandle = handle;
                if (resizeHandle >= 0) dragging = true;
                else {
                    ControlButton button = null; float best = Float.MAX_VALUE;
                    for (ControlButton buttonConfig : buttons) {
                        // Unlike buttonAt, this also considers disabled buttons, so they can still
                        // be selected and re-enabled.
                        float distance = (float) Math.hypot(x - buttonConfig.x, y - buttonConfig.y) / buttonConfig.radius;
                        if (distance < 1.25f && distance < best) { best = distance; button = buttonConfig; }
                    }
                    // A button wins over the stick when both are under the finger.
                    if (button != null) { selected = button; stickSelected = false; dragOffsetX = button.x - x; dragOffsetY = button.y - y; dragging = true; }
                    else if (Math.hypot(x - stickCenterX, y - stickCenterY) < stickRadius) { selected = null; stickSelected = true; dragOffsetX = stickCenterX - x; dragOffsetY = stickCenterY - y; dragging = true; }
                    else { selected = null; stickSelected = false; }
                    // Selection, or its clearing, is reported with a haptic tick on every DOWN
                    // that is not on the gear or a zone corner.
                    notifySelection(); performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
                }
            } else if (action == MotionEvent.ACTION_MOVE && dragging) {
                // The owning pointer may be gone from this event; moves are then skipped.
                int index = event.findPointerIndex(activePointerId);
                if (index >= 0) {
                float x = event.getX(index), y = event.getY(index);
                if (resizeHandle >= 0) {
                    // Finger position as a fraction clamped to 0..1.
                    float fx = Math.max(0, Math.min(1, x / viewWidth)), fy = Math.max(0, Math.min(1, y / viewHeight));
                    // Left corners move zoneLeft and right corners move zoneRight, keeping a 0.12
                    // gap. With zoneRight 0.5, dragging a left corner to 0.45 stops zoneLeft at
                    // 0.38.
                    if (resizeHandle == 0 || resizeHandle == 2) zoneLeft = Math.min(fx, zoneRight - 0.12f); else zoneRight = Math.max(fx, zoneLeft + 0.12f);
                    // Top corners move zoneTop and bottom corners move zoneBottom, with the same
                    // 0.12 minimum.
                    if (resizeHandle == 0 || resizeHandle == 1) zoneTop = Math.min(fy, zoneBottom - 0.12f); else zoneBottom = Math.max(fy, zoneTop + 0.12f);
                } else if (stickSelected) {
                    // The stick centre is clamped so the whole base circle stays inside the view,
                    // and its fractions are saved as it moves.
                    stickCenterX = Math.max(stickRadius, Math.min(viewWidth - stickRadius, x + dragOffsetX));
                    stickCenterY = Math.max(stickRadius, Math.min(viewHeight - stickRadius, y + dragOffsetY));
                    stickFractionX = stickCenterX / viewWidth; stickFractionY = stickCenterY / viewHeight;
                } else if (selected != null) {
                    // The button centre is clamped one radius from each edge, so the button stays
                    // fully on screen.
                    float newX = Math.max(selected.radius, Math.min(viewWidth - selected.radius, x + dragOffsetX));
                    float newY = Math.max(selected.radius, Math.min(viewHeight - selected.radius, y + dragOffsetY));
                    selected.x = newX; selected.y = newY; selected.fractionX = newX / viewWidth; selected.fractionY = newY / viewHeight;
                }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(actionIndex) == activePointerId) {
                // Leaving edit mode requires both the arming DOWN on the gear and an UP still
                // within 1.4 gear radii.
                if (closeTouched && action == MotionEvent.ACTION_UP && isTouchingButton(gearButton, event.getX(actionIndex), event.getY(actionIndex), 1.4f)) { closeTouched = false; setEditing(false); return true; }
                closeTouched = false;
                // The layout is saved only when a drag or resize happened.
                if (dragging) saveLayout();
                dragging = false; resizeHandle = -1; activePointerId = -1;
            }
            invalidate();
            }
            return true;
        }

        // Play mode from here on.
        int action = event.getActionMasked(), actionIndex = event.getActionIndex();
        // The gesture that pressed the close button stays locked until it ends, here as in edit mode.
        if (gestureLocked) { if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) gestureLocked = false; return true; }
        // A fresh gesture drops any stale roles and stick ownership.
        if (action == MotionEvent.ACTION_DOWN) { pointerRoles.clear(); resetStick(leftStick); resetStick(rightStick); }

        // novos toques: a posição inicial define o papel do ponteiro
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int pid = event.getPointerId(actionIndex); float x = event.getX(actionIndex), y = event.getY(actionIndex);
            // The close button is checked first, so it works even while hidden.
            if (isTouchingButton(gearButton, x, y, 1.4f)) pointerRoles.put(pid, ROLE_CLOSE);
            else if (hidden) pointerRoles.delete(pid);
            else if (rightStickButton != null && !rightStickButton.off && rightStick.pointerId == -1 && isTouchingButton(rightStickButton, x, y, 1.25f)) {
                // The right stick needs an enabled base button and no current owner. The initial
                // moveStick gives a nonzero axis at once when the touch lands off-centre.
                pointerRoles.put(pid, ROLE_RIGHT_STICK); beginTouch(rightStick, pid, x, y); moveStick(rightStick, x, y, actionRadius);
            }
            else if (buttonAt(x, y) != null) pointerRoles.put(pid, ROLE_BUTTON);
            // o analógico só começa dentro da área configurada
            else if (x < zoneLeft * viewWidth || x > zoneRight * viewWidth || y < zoneTop * viewHeight || y > zoneBottom * viewHeight || leftStick.pointerId != -1) pointerRoles.delete(pid);
            else if (Math.hypot(x - stickCenterX, y - stickCenterY) < stickRadius * 1.8f) { pointerRoles.put(pid, ROLE_LEFT_STICK); beginTouch(leftStick, pid, x, y); }
            else pointerRoles.delete(pid);
        }

        // On cancel every pointer is skipped, so all buttons and sticks release.
        boolean cancelled = action == MotionEvent.ACTION_CANCEL;
        // The lifting pointer is left out of the scan below, so its button or stick releases in
        // this same event.
        int skip = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP ? actionIndex : -1;
        int newButtons = 0; boolean newClose = false, leftFound = false, rightFound = false;
        // Buttons are recomputed from current positions. A finger that started on a button can
        // slide to another one and press that instead; sliding off every button presses nothing.
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (cancelled || i == skip) continue;
            int pid = event.getPointerId(i); float x = event.getX(i), y = event.getY(i);
            // Pointers with no role, such as touches outside the zone, fall to ROLE_NONE and are
            // ignored.
            switch (pointerRoles.get(pid, ROLE_NONE)) {
                // The stick also checks pointer id, so a second pointer with the same role cannot
                // drive it.
                case ROLE_RIGHT_STICK: if (pid == rightStick.pointerId) { rightFound = true; moveStick(rightStick, x, y, actionRadius); } break;
                case ROLE_CLOSE: newClose |= isTouchingButton(gearButton, x, y, 1.4f); break;
                case ROLE_BUTTON:
                    if (hidden) break;
                    ControlButton button = buttonAt(x, y);
                    // The right stick base never contributes its mask, even when reached by a
                    // button-role finger.
                    if (button != null && button.mask != 0x01000000) newButtons |= button.mask;
                    break;
                case ROLE_LEFT_STICK: if (pid == leftStick.pointerId) { leftFound = true; moveStick(leftStick, x, y, stickRadius); } break;
            }
        }
        // The lifted pointer's role is removed only after the scan, because the scan needs the
        // role first.
        if (skip >= 0) pointerRoles.delete(event.getPointerId(skip));
        if (cancelled) pointerRoles.clear();
        // A stick whose pointer was not seen in this event is released, which covers lift, cancel
        // and role loss.
        if (!leftFound) resetStick(leftStick);
        if (!rightFound) resetStick(rightStick);

        // o botão de fechar dispara uma vez por toque, solta tudo o que estava pressionado e trava o gesto até soltar
        if (newClose && !closeTouched) {
            // The close action fires only on the event where a close-role finger first lies over
            // the gear.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            closeTouched = false;
            // The lock keeps the rest of this gesture from pressing anything.
            gestureLocked = true;
            pressedButtons = 0; pointerRoles.clear(); resetStick(leftStick); resetStick(rightStick); sendState(); invalidate();
            // The listener's reset runs after the zeroed state has been sent.
            listener.onReset();
            return true;
        }
        // Dragging off the gear and back onto it during one gesture fires the close action again.
        closeTouched = newClose;

        if (hidden) newButtons = 0;
        // Haptic feedback comes only for newly added buttons, not for releases or held buttons.
        int justPressed = newButtons & ~pressedButtons;
        if (justPressed != 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        pressedButtons = newButtons;

        sendState(); invalidate(); return true;
    }

    /**
     * Recomputes all pixel positions and rebuilds the dash pattern whenever the size changes, so a
     * rotation keeps fractional placements.
     */
    @Override public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        dashEffect = new DashPathEffect(new float[] { height * 0.020f, height * 0.012f }, 0f);
        recalculateLayout();
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Resets the step so the first frame after reattaching uses 16 ms instead of a long gap.
        lastInvalidateTime = 0;
    }

    @Override public void onDraw(Canvas canvas) {
        // Steps animations by elapsed uptime. The step is 16 ms on the first frame and at most 40
        // ms, so a stall cannot skip an animation in one frame.
        long now = SystemClock.uptimeMillis();
        float step = lastInvalidateTime == 0 ? 16f : Math.min(40f, now - lastInvalidateTime);
        frameTime = now; boolean animating = false;

        // The gear's pressAmount follows editing, so it animates in and out of edit mode.
        animating |= stepButtonAnim(gearButton, editing, step);
        boolean anyPulse = false;
        for (ControlButton buttonConfig : buttons) {
            // Disabled buttons always animate toward released.
            animating |= stepButtonAnim(buttonConfig, !buttonConfig.off && (pressedButtons & buttonConfig.mask) != 0, step);
            if (buttonConfig.mask == 0x20000 && buttonConfig.pressAmount > 0) anyPulse = true;
        }
        // pulse sums two sines and stays in 0..1 (0.5±0.3±0.2). Time is reduced modulo 100000 ms
        // to keep the double arguments small.
        if (anyPulse) { animating = true; double t = now % 100000L; pulse = (float) (0.5 + 0.3 * Math.sin(t * 0.019) + 0.2 * Math.sin(t * 0.043 + 1.7)); }
        // The left stick spring falls from 1 to 0 over about 130 ms after release; at 16 ms per
        // frame that is about 9 frames.
        if (leftStick.pointerId == -1 && leftStick.springFactor > 0f) { animating = true; leftStick.springFactor = Math.max(0f, leftStick.springFactor - step / 130f); }

        // A nonzero value means an animation is running, so the next frame measures its real step.
        lastInvalidateTime = animating ? now : 0;
        // The gear is drawn first so it sits under everything else. It is faded to 0.30 only when
        // hidden in play mode.
        drawButton(canvas, gearButton, gearButton.icon, hidden && !editing ? 0.30f : 0.80f);

        if (editing) {
            fillPaint.setShader(null);
            fillPaint.setColor(0x55101018);
            // Dims the whole view behind the editing controls.
            canvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);
            // área do analógico, redimensionável pelos cantos
            scratchRect.set(zoneLeft * viewWidth, zoneTop * viewHeight, zoneRight * viewWidth, zoneBottom * viewHeight);
            // Fills and dashes the zone rectangle, then draws handles at the four corners matching
            // the order in onTouchEvent.
            fillPaint.setColor(0x22FFE96B); canvas.drawRect(scratchRect, fillPaint);
            strokePaint.setShader(null);
            strokePaint.setColor(0xCCFFE96B);
            strokePaint.setStrokeWidth(viewHeight * 0.004f);
            strokePaint.setPathEffect(dashEffect);
            canvas.drawRect(scratchRect, strokePaint);
            strokePaint.setPathEffect(null);
            float handleSize = viewHeight * 0.022f;
            fillPaint.setColor(0xFFFFE96B);
            canvas.drawCircle(scratchRect.left, scratchRect.top, handleSize, fillPaint);
            canvas.drawCircle(scratchRect.right, scratchRect.top, handleSize, fillPaint);
            canvas.drawCircle(scratchRect.left, scratchRect.bottom, handleSize, fillPaint);
            canvas.drawCircle(scratchRect.right, scratchRect.bottom, handleSize, fillPaint);
            fillPaint.setColor(0xFFE08A00);
            canvas.drawCircle(scratchRect.left, scratchRect.top, handleSize * 0.45f, fillPaint);
            canvas.drawCircle(scratchRect.right, scratchRect.top, handleSize * 0.45f, fillPaint);
            canvas.drawCircle(scratchRect.left, scratchRect.bottom, handleSize * 0.45f, fillPaint);
            canvas.drawCircle(scratchRect.right, scratchRect.bottom, handleSize * 0.45f, fillPaint);
            textPaint.setColor(0xEEE2C98A); textPaint.setTextSize(viewHeight * 0.030f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Caption is drawn left-aligned; the alignment goes back to centre right after, which
            // drawLabel relies on.
            canvas.drawText("Área do analógico", scratchRect.left + handleSize * 1.6f, scratchRect.top + viewHeight * 0.05f, textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);

            drawStick(canvas);
            // Selected-stick ring at the base radius; a selected button gets a ring at 1.25 radii,
            // its hit range.
            if (stickSelected) {
                float sx = stickCenterX, sy = stickCenterY, sr = stickRadius;
                strokePaint.setShader(null); strokePaint.setColor(0xFFFFE13A); strokePaint.setStrokeWidth(viewHeight * 0.006f);
                canvas.drawCircle(sx, sy, sr, strokePaint);
            }
            for (ControlButton buttonConfig : buttons) {
                boolean disabled = buttonConfig.off;
                int iconIndex = buttonConfig.icon;
                if (disabled) {
                    // Disabled buttons are drawn through a layer at alpha 0x5A, about 35%, then
                    // crossed with a red diagonal.
                    int saved = canvas.saveLayerAlpha(0, 0, viewWidth, viewHeight, 0x5A);
                    drawButton(canvas, buttonConfig, iconIndex, 1f); canvas.restoreToCount(saved);
                    // marca de proibido
                    iconStrokePaint.setShader(null); iconStrokePaint.setColor(0xCCE0263A); iconStrokePaint.setStrokeWidth(buttonConfig.radius * 0.12f);
                    float dc = buttonConfig.radius * 0.6f;
                    canvas.drawLine(buttonConfig.x - dc, buttonConfig.y - dc, buttonConfig.x + dc, buttonConfig.y + dc, iconStrokePaint);
                } else drawButton(canvas, buttonConfig, iconIndex, 1f);
            }
            if (selected != null) {
                float sx = selected.x, sy = selected.y, sr = selected.radius * 1.25f;
                strokePaint.setShader(null); strokePaint.setColor(0xFFFFE13A); strokePaint.setStrokeWidth(viewHeight * 0.006f);
                canvas.drawCircle(sx, sy, sr, strokePaint);
            }
        } else if (!hidden) {
            // A layer is used only below 0.99 opacity, so the overlay fades as one image without
            // overlapping parts adding up.
            int save = opacity < 0.99f ? canvas.saveLayerAlpha(0, 0, viewWidth, viewHeight, Math.round(255 * opacity)) : -1;
            drawStick(canvas);
            // Disabled buttons are not drawn in play mode.
            for (ControlButton buttonConfig : buttons) if (!buttonConfig.off) drawButton(canvas, buttonConfig, buttonConfig.icon, 1f);
            if (save >= 0) canvas.restoreToCount(save);
        }

        // Keeps redrawing only while some step is still moving.
        if (animating) postInvalidateOnAnimation();
    }

    /**
     * Draws one control with alpha scaling every layer. Mask 0x01000000 is drawn as the right
     * stick base; every other button is drawn in a canvas scaled to its radius with glow, shadow,
     * body, rim, highlight, icon, and a badge from drawLabel.
     */
    public void drawButton(Canvas canvas, ControlButton definition, int iconIndex, float alpha) {
        // The right stick base is drawn in pixels and returns early, so it has no press animation
        // or icon.
        if (definition.mask == 0x01000000) {
            // base do analógico direito
            boolean active = rightStick.pointerId != -1;
            float cx = definition.x, cy = definition.y, baseRadius = definition.radius;
            fillPaint.setShader(null);
            fillPaint.setColor(withAlpha(0xFF000000, Math.round(85f * alpha)));
            // Shadow circle offset down by 6% of the radius.
            canvas.drawCircle(cx, 0.06f * baseRadius + cy, baseRadius, fillPaint);
            // The base is darker while a finger owns the right stick.
            fillPaint.setColor(withAlpha(0xFF0B0712, Math.round((active ? 215 : 170) * alpha)));
            canvas.drawCircle(cx, cy, baseRadius, fillPaint);
            strokePaint.setShader(null);
            strokePaint.setStrokeWidth(0.09f * baseRadius);
            float ringAlpha = alpha * 235f;
            strokePaint.setColor(withAlpha(active ? 0xFFFFE13A : 0xFFE08A00, Math.round(ringAlpha)));
            canvas.drawCircle(cx, cy, baseRadius, strokePaint);
            strokePaint.setStrokeWidth(0.035f * baseRadius);
            strokePaint.setColor(withAlpha(0xFFF2B705, Math.round(150f * alpha)));
            canvas.drawCircle(cx, cy, 0.62f * baseRadius, strokePaint);
            // While active, the knob follows the finger; otherwise it rests at the base centre.
            if (active) { cx = rightStick.knobX; cy = rightStick.knobY; }
            float knob = 0.4f * baseRadius;
            fillPaint.setShader(null);
            fillPaint.setColor(withAlpha(active ? 0xFFFFE13A : 0xFFFFE96B, Math.round(ringAlpha)));
            canvas.drawCircle(cx, cy, knob, fillPaint);
            strokePaint.setStrokeWidth(knob * 0.16f);
            strokePaint.setColor(withAlpha(0xFF1A1226, Math.round(ringAlpha)));
            canvas.drawCircle(cx, cy, knob, strokePaint);
            drawLabel(canvas, definition, baseRadius);
            return;
        }

        float p = definition.pressAmount;
        // Icon index 5 switches to the green shader, glow and ink set. Other indices use the
        // yellow set.
        boolean pressed = iconIndex == 5;
        boolean isRightTrigger = definition.mask == 0x20000;
        // The button shrinks by up to 7% when fully pressed; at p = 1 a 50 px radius draws as 46.5
        // px.
        float radius = definition.radius * (1f - p * 0.07f);
        // pillWidth is reset so shape 3 always draws with half-width 1 here.
        pillWidth = 1f;

        canvas.save();
        // From here on one unit equals the drawn radius, matching the unit gradients and paths.
        canvas.translate(definition.x, definition.y); canvas.scale(radius, radius);

        // The glow fades in with pressAmount and is drawn before the body so it shows around it.
        if (p > 0f) {
            // For the 0x20000 button the glow breathes with pulse, scaling 1..1.12 and fading
            // 0.7..1.
            float glowScale = isRightTrigger ? pulse * 0.12f + 1f : 1f;
            float glowAlpha = isRightTrigger ? pulse * 0.3f + 0.7f : 1f;
            canvas.save(); canvas.scale(glowScale, glowScale);
            fillPaint.setShader(pressed ? glowPressedShader : glowShader);
            fillPaint.setAlpha(Math.round(p * 255f * alpha * glowAlpha));
            canvas.drawCircle(0, 0, 1.7f, fillPaint);
            canvas.restore();
        }

        // Shadow copy of the shape, 0.06 units lower and at alpha 85 before scaling.
        fillPaint.setShader(null); fillPaint.setColor(withAlpha(0xFF000000, Math.round(85 * alpha)));
        canvas.save(); canvas.translate(0, 0.060f); drawShape(canvas, definition.shape, fillPaint); canvas.restore();

        fillPaint.setShader(pressed ? stickPressedShader : stickIdleShader);
        // The body alpha rises from 235 to 255 as pressAmount goes from 0 to 1.
        fillPaint.setAlpha(Math.round((20f * p + 235f) * alpha));
        drawShape(canvas, definition.shape, fillPaint);
        // The brighter body is layered on top in proportion to pressAmount, cross-fading the two
        // looks.
        if (p > 0f) {
            fillPaint.setShader(pressed ? buttonPressedShader : buttonIdleShader);
            fillPaint.setAlpha(Math.round(p * 255f * alpha)); drawShape(canvas, definition.shape, fillPaint);
        }

        // Stroke width 0.15 is in units, so the rim scales with the button.
        strokePaint.setShader(rimShader); strokePaint.setStrokeWidth(0.150f); strokePaint.setAlpha(Math.round(245f * alpha)); drawShape(canvas, definition.shape, strokePaint);
        if (p > 0f) {
            strokePaint.setShader(pressed ? buttonRimPressedShader : buttonRimShader); strokePaint.setAlpha(Math.round(255 * p * alpha)); drawShape(canvas, definition.shape, strokePaint);
        }

        // reflexo especular
        RectF rect = scratchRect;
        // A highlight arc from 200 degrees, sweeping 62 degrees, on the upper left of shapes 1, 2
        // and 5.
        if (definition.shape == 1 || definition.shape == 2 || definition.shape == 5) {
            strokePaint.setShader(null); strokePaint.setStrokeCap(Paint.Cap.ROUND); strokePaint.setStrokeWidth(0.075f); strokePaint.setColor(withAlpha(0xFFFFFFFF, Math.round(200f * alpha)));
            // The cap goes back to BUTT after the arc, so later strokes on this paint are not
            // rounded.
            rect.set(-0.70f, -0.70f, 0.70f, 0.70f); canvas.drawArc(rect, 200, 62, false, strokePaint); strokePaint.setStrokeCap(Paint.Cap.BUTT);
        }

        // ícone
        float inkAlpha = alpha * 240f;
        // Ink alpha is 240 times alpha, and its colour follows the pressed set chosen above.
        int ink = withAlpha(iconIndex == 5 ? 0xFF16300A : 0xFF0B0712, Math.round(inkAlpha));
        boolean upright = definition.shape == 3;
        // Icons are drawn at 58% of the radius except on shape 3, which uses the full unit.
        canvas.save(); if (!upright) canvas.scale(0.58f, 0.58f);
        // Shape 4 skips the icon block; its text is drawn after the canvas is restored.
        if (definition.shape != 4) {
            Paint fill = iconFillPaint; fill.setColor(ink);
            Paint outline = iconStrokePaint; outline.setShader(null); outline.setColor(ink); outline.setStrokeWidth(0.16f);

            // Per-icon transforms stay inside this save and are undone at its restore.
            canvas.save();
            // The case is chosen from IndexHelper.decrement(iconIndex). fx is the ink alpha byte,
            // and accent lines use fractions of it, such as fx*3/4.
            int icon = IndexHelper.decrement(iconIndex); Path p2 = iconPath; int fx = (ink >>> 24);
            switch (icon) {
                case 0: // espada
                    canvas.rotate(45f); canvas.scale(1.12f, 1.12f); canvas.translate(0f, 0.04f);
                    p2.reset(); p2.moveTo(0f, -1.06f); p2.lineTo(0.17f, -0.84f); p2.lineTo(0.15f, 0.22f); p2.lineTo(-0.15f, 0.22f); p2.lineTo(-0.17f, -0.84f); p2.close();
                    canvas.drawPath(p2, fill);
                    outline.setColor(withAlpha(0xFFFFE96B, fx * 3 / 4)); outline.setStrokeWidth(0.05f);
                    canvas.drawLine(0f, -0.78f, 0f, 0.12f, outline);
                    rect.set(-0.44f, 0.22f, 0.44f, 0.34f); canvas.drawRoundRect(rect, 0.06f, 0.06f, fill);
                    rect.set(-0.075f, 0.34f, 0.075f, 0.66f); canvas.drawRoundRect(rect, 0.04f, 0.04f, fill);
                    canvas.drawCircle(0f, 0.74f, 0.12f, fill);
                    outline.setStrokeWidth(0.04f); canvas.drawLine(-0.075f, 0.46f, 0.075f, 0.42f, outline); canvas.drawLine(-0.075f, 0.58f, 0.075f, 0.54f, outline);
                    break;
                case 1: // arma
                    canvas.translate(-0.08f, -0.08f);
                    rect.set(-0.84f, -0.58f, 0.80f, -0.18f); canvas.drawRoundRect(rect, 0.07f, 0.07f, fill);
                    rect.set(-0.76f, -0.20f, 0.30f, 0.08f); canvas.drawRoundRect(rect, 0.06f, 0.06f, fill);
                    p2.reset(); p2.moveTo(-0.62f, 0.02f); p2.lineTo(-0.12f, 0.02f); p2.lineTo(-0.30f, 0.88f); p2.lineTo(-0.80f, 0.88f); p2.close();
                    canvas.drawPath(p2, fill);
                    outline.setStrokeWidth(0.10f); p2.reset(); p2.moveTo(-0.16f, 0.40f); p2.lineTo(0.12f, 0.40f); p2.quadTo(0.28f, 0.40f, 0.28f, 0.24f); p2.lineTo(0.28f, 0.06f); canvas.drawPath(p2, outline);
                    outline.setStrokeWidth(0.08f); canvas.drawLine(0.04f, 0.08f, 0.02f, 0.26f, outline);
                    outline.setColor(withAlpha(0xFFFFE96B, fx * 3 / 4)); outline.setStrokeWidth(0.045f);
                    for (int r = 0; r < 3; r++) canvas.drawLine(-0.74f + 0.10f * r, -0.50f, -0.74f + 0.10f * r, -0.26f, outline);
                    canvas.drawLine(-0.10f, -0.42f, 0.38f, -0.42f, outline);
                    outline.setColor(withAlpha(blendColor(0xFFE0263A, 0xFFFF8A00, p), fx));
                    outline.setStrokeWidth(0.080f); canvas.drawLine(0.94f, -0.38f, 1.12f, -0.38f, outline); canvas.drawLine(0.92f, -0.50f, 1.06f, -0.62f, outline); canvas.drawLine(0.92f, -0.26f, 1.06f, -0.14f, outline);
                    break;
                case 2: // seta para cima
                    p2.reset(); p2.moveTo(0f, -0.92f); p2.lineTo(0.36f, -0.46f); p2.lineTo(0.14f, -0.46f); p2.lineTo(0.14f, 0.18f); p2.lineTo(-0.14f, 0.18f); p2.lineTo(-0.14f, -0.46f); p2.lineTo(-0.36f, -0.46f); p2.close(); canvas.drawPath(p2, fill);
                    break;
                case 3: // punho
                    canvas.translate(0f, 0.04f);
                    for (int r = 0; r < 4; r++) {
                        float baseX = r * 0.28f + -0.42f;
                        p2.reset(); p2.moveTo(baseX - 0.12f, 0.3f);
                        float tipX = tentacleX[r];
                        // Each finger is a closed two-curve sliver from a base 0.24 wide at y =
                        // 0.3 to its tip in tentacleX/tentacleY, with control points at y = -0.3.
                        p2.quadTo((tipX - baseX) * 0.5f + (baseX - 0.14f), -0.3f, tipX, tentacleY[r]);
                        p2.quadTo((tentacleX[r] - baseX) * 0.2f + (baseX + 0.1f), -0.3f, baseX + 0.12f, 0.3f);
                        p2.close(); canvas.drawPath(p2, fill);
                    }
                    rect.set(-0.6f, 0.1f, 0.6f, 0.82f); canvas.drawRoundRect(rect, 0.3f, 0.3f, fill);
                    p2.reset(); p2.moveTo(-0.46f, 0.52f); p2.quadTo(-0.94f, 0.46f, -0.92f, 0f); p2.quadTo(-0.72f, 0.24f, -0.4f, 0.26f); p2.close(); canvas.drawPath(p2, fill);
                    outline.setColor(withAlpha(0xFF0E2A3A, fx * 4 / 5)); outline.setStrokeWidth(0.06f);
                    canvas.drawLine(-0.3f, 0.2f, -0.3f, 0.52f, outline); canvas.drawLine(0.3f, 0.2f, 0.3f, 0.52f, outline);
                    p2.reset(); p2.moveTo(-0.3f, 0.52f); p2.lineTo(0f, 0.64f); p2.lineTo(0.3f, 0.52f); canvas.drawPath(p2, outline);
                    fill.setColor(withAlpha(0xFFFFFBE0, fx)); canvas.drawCircle(0f, 0.38f, 0.12f, fill);
                    break;
                case 4: // granada
                    canvas.translate(0f, 0.1f);
                    canvas.drawOval(new RectF(-0.56f, -0.38f, 0.56f, 0.86f), fill);
                    rect.set(-0.20f, -0.62f, 0.20f, -0.30f); canvas.drawRoundRect(rect, 0.06f, 0.06f, fill);
                    outline.setStrokeWidth(0.11f); p2.reset(); p2.moveTo(0.14f, -0.60f); p2.quadTo(0.62f, -0.78f, 0.74f, -0.34f); canvas.drawPath(p2, outline);
                    outline.setStrokeWidth(0.08f); canvas.drawCircle(-0.34f, -0.62f, 0.15f, outline);
                    outline.setColor(withAlpha(0xFFFFE96B, fx * 3 / 4)); outline.setStrokeWidth(0.05f);
                    canvas.drawLine(-0.40f, -0.04f, 0.40f, 0.64f, outline); canvas.drawLine(0.40f, -0.04f, -0.40f, 0.64f, outline);
                    canvas.drawLine(0f, -0.30f, 0f, 0.84f, outline); canvas.drawLine(-0.56f, 0.26f, 0.56f, 0.26f, outline);
                    break;
                case 5: // pata
                    canvas.translate(0f, 0.04f);
                    for (int r = 0; r < 4; r++) canvas.drawCircle(-0.45f + 0.30f * r, -0.34f, 0.18f, fill);
                    rect.set(-0.62f, -0.34f, 0.62f, 0.72f); canvas.drawRoundRect(rect, 0.26f, 0.26f, fill);
                    outline.setColor(withAlpha(0xFFFFE96B, fx * 3 / 4)); outline.setStrokeWidth(0.05f);
                    for (int r = 0; r < 3; r++) canvas.drawLine(-0.30f + 0.30f * r, -0.30f, -0.30f + 0.30f * r, 0.10f, outline);
                    p2.reset(); p2.moveTo(-0.56f, 0.18f); p2.quadTo(-0.22f, 0.34f, 0.40f, 0.18f); canvas.drawPath(p2, outline);
                    break;
                case 7: { // chama
                        // The flame sways about its base point (0, 0.9) by up to ±4 degrees,
                        // scaled by pressAmount.
                        canvas.rotate((pulse - 0.5f) * 8f * p, 0, 0.90f);
                        fill.setColor(withAlpha(blendColor(0xFFFFE13A, 0xFFFFFBE0, p), fx));
                        canvas.drawPath(dropPath, fill);
                        fill.setColor(withAlpha(blendColor(0xFFFFE96B, 0xFFFFE13A, p), fx));
                        // The inner core is half size, growing by up to 5% with pulse while
                        // pressed, and shifted down 0.44 units.
                        canvas.save(); float pu = pulse * 0.05f * p + 0.5f; canvas.translate(0, 0.44f); canvas.scale(pu, pu);
                        canvas.drawPath(dropPath, fill); canvas.restore();
                        break;
                    }
                case 8: { // mira
                        outline.setStrokeWidth(0.12f); canvas.drawCircle(0, 0, 0.56f, outline);
                        outline.setStrokeWidth(0.13f); canvas.drawLine(0, -0.98f, 0, -0.34f, outline); canvas.drawLine(0, 0.98f, 0, 0.34f, outline);
                        canvas.drawLine(-0.98f, 0, -0.34f, 0, outline); canvas.drawLine(0.98f, 0, 0.34f, 0, outline);
                        fill.setColor(withAlpha(blendColor(0xFFFFE13A, 0xFFFFFBE0, p), fx));
                        canvas.drawCircle(0, 0, 0.15f, fill);
                        break;
                    }
                case 9: { // rosto com chifres
                        canvas.translate(0f, 0.14f);
                        outline.setStrokeWidth(0.12f); canvas.drawCircle(0, 0.12f, 0.52f, outline);
                        for (int sign = -1; sign <= 1; sign += 2) {
                            p2.reset(); p2.moveTo(sign * 0.20f, -0.34f); p2.quadTo(sign * 0.60f, -0.40f, sign * 0.62f, -0.92f);
                            p2.quadTo(sign * 0.88f, -0.46f, sign * 0.48f, -0.20f); p2.close(); canvas.drawPath(p2, fill);
                        }
                        outline.setStrokeWidth(0.11f); canvas.drawLine(-0.32f, -0.04f, -0.12f, 0.06f, outline); canvas.drawLine(0.32f, -0.04f, 0.12f, 0.06f, outline);
                        p2.reset(); p2.moveTo(-0.30f, 0.30f); p2.quadTo(0, 0.62f, 0.30f, 0.30f); canvas.drawPath(p2, outline);
                        break;
                    }
                case 10: { // medidor
                        outline.setStrokeWidth(0.13f);
                        rect.set(-0.78f, -0.78f, 0.78f, 0.78f);
                        p2.reset(); p2.arcTo(rect, 145f, 250f); canvas.drawPath(p2, outline);
                        outline.setStrokeWidth(0.09f);
                        canvas.drawLine(-0.70f, 0.40f, -0.50f, 0.28f, outline);
                        canvas.drawLine(-0.78f, -0.12f, -0.56f, -0.10f, outline);
                        canvas.drawLine(-0.40f, -0.64f, -0.28f, -0.46f, outline);
                        canvas.drawLine(0.12f, -0.80f, 0.08f, -0.58f, outline);
                        canvas.drawLine(0.62f, -0.50f, 0.46f, -0.36f, outline);
                        canvas.drawLine(0.76f, 0.04f, 0.54f, 0.04f, outline);
                        outline.setColor(withAlpha(blendColor(0xFFFFE13A, 0xFFFFFBE0, p), fx));
                        outline.setStrokeWidth(0.15f); canvas.drawLine(0f, 0.04f, 0.46f, -0.50f, outline);
                        fill.setColor(withAlpha(blendColor(0xFFFFE13A, 0xFFFFFBE0, p), fx));
                        canvas.drawCircle(0f, 0.04f, 0.17f, fill);
                        break;
                    }
                case 11: // menu
                    outline.setStrokeWidth(0.15f);
                    canvas.drawLine(-0.55f, -0.40f, 0.55f, -0.40f, outline);
                    canvas.drawLine(-0.55f, 0f, 0.55f, 0f, outline);
                    canvas.drawLine(-0.55f, 0.40f, 0.55f, 0.40f, outline);
                    break;
                case 12: // pausa
                    rect.set(-0.48f, -0.62f, -0.14f, 0.62f); canvas.drawRoundRect(rect, 0.08f, 0.08f, fill);
                    rect.set(0.14f, -0.62f, 0.48f, 0.62f); canvas.drawRoundRect(rect, 0.08f, 0.08f, fill);
                    break;
                case 13:
                case 14: { // olho, riscado no ícone 15
                        outline.setStrokeWidth(0.13f); p2.reset(); p2.moveTo(-0.85f, 0); p2.quadTo(0, -0.80f, 0.85f, 0); p2.quadTo(0, 0.80f, -0.85f, 0); canvas.drawPath(p2, outline);
                        canvas.drawCircle(0, 0, 0.22f, fill);
                        // The strike-through line is drawn only when iconIndex itself equals 15.
                        if (iconIndex == 15) canvas.drawLine(-0.75f, 0.70f, 0.75f, -0.70f, outline);
                        break;
                    }
                case 15: outline.setStrokeWidth(0.13f); canvas.drawLine(-0.80f, 0, 0.80f, 0, outline);
                    canvas.drawLine(-0.80f, 0, -0.45f, -0.35f, outline); canvas.drawLine(-0.80f, 0, -0.45f, 0.35f, outline);
                    canvas.drawLine(0.80f, 0, 0.45f, -0.35f, outline); canvas.drawLine(0.80f, 0, 0.45f, 0.35f, outline); break;
                case 16: { // engrenagem
                        for (int b = 0; b < 8; b++) { canvas.save(); canvas.rotate(b * 45f); rect.set(-0.16f, -0.86f, 0.16f, -0.50f); canvas.drawRoundRect(rect, 0.05f, 0.05f, fill); canvas.restore(); }
                        outline.setStrokeWidth(0.22f); canvas.drawCircle(0, 0, 0.45f, outline);
                        break;
                    }
                case 17: // seta para a direita
                    p2.reset(); p2.moveTo(0.52f, 0f); p2.lineTo(-0.28f, -0.50f); p2.lineTo(-0.08f, 0f); p2.lineTo(-0.28f, 0.50f); p2.close(); canvas.drawPath(p2, fill);
                    break;
                default:
                    break;
            }

            // Closes the per-icon save opened at 656.
            canvas.restore();
        }
        // Closes the save from 651, which happens even for shape 4, and returns to the
        // radius-scaled space.
        canvas.restore();

        // Sparks for the 0x20000 button once it is more than 30% pressed, still drawn in radius
        // units.
        if (isRightTrigger && p > 0.3f) {
            // t loops from 0 to 1 every 1100 ms.
            float t = (frameTime % 1100L) / 1100f;
            for (int i = 0; i < 6; i++) {
                // Each of six sparks is offset by 0.17 in phase, then rises from -0.55 to -2.1
                // units while swaying sideways.
                float slot = (t + i * 0.17f) % 1f;
                float sx = (float) Math.sin(slot * 4f + i * 2.4f) * 0.62f, sy = -0.55f - slot * 1.55f;
                // Sparks alternate between two yellows and fade with slot and pressAmount.
                fillPaint.setShader(null); fillPaint.setColor(withAlpha((i & 1) == 0 ? 0xFFFFE96B : 0xFFFFE13A, Math.round((1f - slot) * 235f * p)));
                canvas.drawCircle(sx, sy, 0.13f * (1f - slot * 0.55f), fillPaint);
            }
        }
        // Closes the save from 611; the badge below is drawn in plain pixels.
        canvas.restore();

        if (definition.shape == 4) {
            textPaint.setColor(withAlpha(0xFF0B0712, Math.round(inkAlpha))); textPaint.setTextSize(radius * 0.92f);
            canvas.drawText("", definition.x, definition.y - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }

        // The badge uses the shrunk radius, so it follows the button as it is pressed.
        drawLabel(canvas, definition, radius);
    }

    /**
     * Returns an opaque mix of two colours with amount clamped to 0..1. Green and blue interpolate
     * linearly; for example, green 0x26 to 0x8A at 0.5 gives round(69 + 19) = 88.
     */
    public static int blendColor(int first, int second, float amount) {
        float clamped = Math.max(0f, Math.min(1f, amount));
        int red = Math.round(255 * clamped + ((first >> 16) & 0xFF) * (1f - clamped));
        int green = Math.round(((second >> 8) & 0xFF) * clamped + ((first >> 8) & 0xFF) * (1f - clamped));
        int blue = Math.round((second & 0xFF) * clamped + (first & 0xFF) * (1f - clamped));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws a control outline in unit space with the given paint, so it serves for shadow, body
     * and rim alike. The case comes from IndexHelper.decrement(shape), and unmatched values draw a
     * unit circle.
     */
    public void drawShape(Canvas canvas, int shape, Paint paint) {
        switch (IndexHelper.decrement(shape)) {
            case 1: canvas.drawPath(hexPath, paint); break;
            case 2: canvas.drawRoundRect(unitRect, 0.30f, 0.30f, paint); break;
            case 3:
                // The pill is a round rect with corner radius 1, using pillWidth as its
                // half-width.
                scratchRect.set(-pillWidth, -1f, pillWidth, 1f);
                canvas.drawRoundRect(scratchRect, 1f, 1f, paint);
                break;
            case 4: canvas.drawRoundRect(unitRect, 0.34f, 0.34f, paint); break;
            default: canvas.drawCircle(0, 0, 1f, paint); break;
        }
    }

    /**
     * Draws the left stick base and knob scaled to stickRadius. It is brighter while owned, and
     * the knob sits on the base while idle.
     */
    public void drawStick(Canvas canvas) {
        boolean active = leftStick.pointerId != -1;
        float drawOriginX, drawOriginY, drawKnobX, drawKnobY;
        if (active) { drawOriginX = leftStick.originX; drawOriginY = leftStick.originY; drawKnobX = leftStick.knobX; drawKnobY = leftStick.knobY; }
        else {
            // mola de volta: a base desliza do toque até a posição de repouso
            float f = leftStick.springFactor;
            // While released, the base is placed between stickCenter and the last touch origin by
            // springFactor. At f = 0.5 it sits halfway; at 0 it sits on stickCenter.
            drawOriginX = stickCenterX + (leftStick.originX - stickCenterX) * f; drawOriginY = stickCenterY + (leftStick.originY - stickCenterY) * f;
            drawKnobX = drawOriginX; drawKnobY = drawOriginY;
        }
        float radius = stickRadius;
        // Base outline alpha is 235 while touched and 125 at rest; the sparkles use 4/5 of that.
        int baseAlpha = active ? 235 : 125;

        canvas.save(); canvas.translate(drawOriginX, drawOriginY); canvas.scale(radius, radius);
        fillPaint.setShader(null);
        fillPaint.setColor(withAlpha(0xFFF2B705, active ? 85 : 45));
        canvas.drawCircle(0, 0, 1f, fillPaint);
        strokePaint.setShader(rimShader); strokePaint.setStrokeWidth(0.060f); strokePaint.setAlpha(baseAlpha);
        canvas.drawCircle(0, 0, 1f, strokePaint);
        strokePaint.setShader(null); strokePaint.setStrokeWidth(0.030f); strokePaint.setColor(withAlpha(0xFF0B0712, active ? 200 : 110));
        canvas.drawCircle(0, 0, 0.62f, strokePaint);
        iconFillPaint.setColor(withAlpha(0xFF0B0712, baseAlpha * 4 / 5));
        // Four copies of the sparkle ray, rotated by 90 degrees each, mark the stick base.
        for (int star = 0; star < 4; star++) { canvas.save(); canvas.rotate(star * 90f); canvas.drawPath(sparklePath, iconFillPaint); canvas.restore(); }
        canvas.restore();

        // The knob is 32% of the stick radius; at a 150 px radius it is 48 px.
        canvas.save(); canvas.translate(drawKnobX, drawKnobY); float knob = radius * 0.32f; canvas.scale(knob, knob);
        fillPaint.setShader(stickIdleShader); fillPaint.setAlpha(active ? 255 : 170); canvas.drawCircle(0, 0, 1f, fillPaint);
        strokePaint.setShader(rimShader); strokePaint.setStrokeWidth(0.120f); strokePaint.setAlpha(baseAlpha);
        canvas.drawCircle(0, 0, 1f, strokePaint);
        strokePaint.setShader(null);
        // An active knob gets a bright centre dot and highlight; an idle one gets an inner ring.
        if (active) { fillPaint.setShader(null); fillPaint.setColor(withAlpha(0xFFFFFBE0, 230)); canvas.drawCircle(0, 0, 0.30f, fillPaint); fillPaint.setColor(withAlpha(0xFFFFFFFF, 220)); canvas.drawCircle(-0.06f, -0.06f, 0.11f, fillPaint); }
        else { strokePaint.setStrokeWidth(0.060f); strokePaint.setColor(withAlpha(0xFF0B0712, 130)); canvas.drawCircle(0, 0, 0.55f, strokePaint); }
        canvas.restore();
        fillPaint.setShader(null);
    }

    /**
     * Draws the small letter badge at the lower right of a button. Buttons with an empty label get
     * none.
     */
    public void drawLabel(Canvas canvas, ControlButton definition, float radius) {
        if (definition.label.isEmpty()) return;
        // The badge centre is offset by 0.7 radius on both axes, placing it on the lower-right
        // edge of the button.
        float cx = definition.x + radius * 0.7f, cy = definition.y + radius * 0.7f;
        // Badge radius is 30% of the button radius, with a floor of 1.8% of the view height so
        // small buttons stay readable.
        float r = Math.max(radius * 0.30f, viewHeight * 0.018f);
        int fill, stroke, text;
        // Badge colours depend on the mask; any other mask gets the dark default.
        switch (definition.mask) {
            case 4096: fill = 0xFF3CA83A; stroke = 0xFFB8F5A0; text = 0xFFFFFFFF; break;
            case 8192: fill = 0xFFD2312B; stroke = 0xFFFFB0A8; text = 0xFFFFFFFF; break;
            case 16384: fill = 0xFF2F6FD6; stroke = 0xFFA8C8FF; text = 0xFFFFFFFF; break;
            case 32768: fill = 0xFFF2B705; stroke = 0xFFFFF3B0; text = 0xFF1A1400; break;
            default: fill = 0xFF1A1226; stroke = 0xFFE08A00; text = 0xFFFFE96B; break;
        }
        fillPaint.setShader(null); fillPaint.setColor(withAlpha(fill, 245)); canvas.drawCircle(cx, cy, r, fillPaint);
        strokePaint.setShader(null); strokePaint.setStrokeWidth(r * 0.16f); strokePaint.setColor(withAlpha(stroke, 240));
        canvas.drawCircle(cx, cy, r, strokePaint);
        // Two-letter labels such as "BK" use smaller text than single letters.
        textPaint.setColor(text); textPaint.setTextSize(r * (definition.label.length() > 1 ? 0.95f : 1.25f));
        // Subtracting half of ascent plus descent centres the glyphs vertically on cy.
        canvas.drawText(definition.label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }
}
