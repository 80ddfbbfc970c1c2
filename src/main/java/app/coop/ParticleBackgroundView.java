/*
 * Draws an animated backdrop: a three-stop radial gradient fills the view, and 70 white dots on
 * top pulse in brightness and size. The constructor fixes each dot's position as a fraction of the
 * view, along with its size and phase, so the layout scales to any view size. onSizeChanged
 * rebuilds the gradient for the new dimensions. onDraw derives the animation time from start and
 * reposts itself only while animating is true, which is set on attach and cleared on detach.
 */
package app.coop;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

public final class ParticleBackgroundView extends View {
    private static final int COUNT = 70;

    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float[] x = new float[COUNT];
    public final float[] y = new float[COUNT];
    public final float[] size = new float[COUNT];
    public final float[] phase = new float[COUNT];
    public final long start = SystemClock.uptimeMillis();
    public boolean animating;

    public ParticleBackgroundView(Activity host) {
        super(host);
        // A fixed seed gives every instance the same dot layout.
        Random rnd = new Random(11);
        for (int i = 0; i < COUNT; i++) {
            x[i] = rnd.nextFloat();
            y[i] = rnd.nextFloat();
            // Sizes fall in 0.4..2.0, and phases span roughly one full sine cycle (0..6.28
            // radians).
            size[i] = 0.4f + rnd.nextFloat() * 1.6f;
            phase[i] = rnd.nextFloat() * 6.28f;
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The centre sits slightly above the middle, and the radius is 0.75 of the longer side;
        // for 1080x1920 that is centre (540, 864) and radius 1440. CLAMP repeats the edge colour
        // beyond the radius.
        gradientPaint.setShader(new RadialGradient(w * 0.5f, h * 0.45f, Math.max(w, h) * 0.75f,
                new int[]{0xFF5B4BB0, 0xFF3A2C82, 0xFF21184F}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawPaint(gradientPaint);
        float t = (SystemClock.uptimeMillis() - start) / 1000f;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < COUNT; i++) {
            // The sine maps pulse into 0.1..1.0, so alpha runs 26..255 and the radius factor runs
            // 0.82..1.0. For example, size 1 at density 2 gives a radius of about 3.6..4.4 px.
            float pulse = 0.55f + 0.45f * (float) Math.sin(t * 1.3f + phase[i]);
            dotPaint.setColor(0xFFFFFFFF);
            dotPaint.setAlpha(Math.round(255 * pulse));
            float cx = x[i] * getWidth();
            float cy = y[i] * getHeight();
            float radius = size[i] * density * 2.2f * (0.8f + pulse * 0.2f);
            canvas.drawCircle(cx, cy, radius, dotPaint);
        }
        // Without this check, the redraw loop would keep posting after the view leaves the window.
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
