/*
 * Each onDraw paints a translucent track, then a yellow part proportional to progress, then a dark
 * outline, all sized from the current height. progress is read as a 0 to 1 fraction, and
 * ProgressTextUpdater clamps it before calling invalidate. fillPaint is reused for the track and
 * the fill, so its color is set again on every draw.
 */
package app.coop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.naruto.port.LauncherActivity;

/** Barra de progresso arredondada com fundo translúcido, preenchimento e
 *  contorno escuro, desenhada em View customizada. */
public final class ProgressBarView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public float progress;
    public ProgressBarView(LauncherActivity activity) {
        super(activity);
        fillPaint.setColor(0xFFFFE13A); // amarelo, como o texto
        strokePaint.setColor(0xFF0B0712);
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    @Override public final void onDraw(Canvas canvas) {
        float stroke = getHeight() * 0.22f;
        strokePaint.setStrokeWidth(stroke);
        float radius = getHeight() / 2f, half = stroke / 2;
        // Insetting by half the stroke keeps the outline inside the view so it is not clipped.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        fillPaint.setColor(0x66000000);
        canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        if (progress > 0) {
            // For example, at 200x20 the stroke is 4.4 and the bounds run from 2.2 to 197.8, so
            // progress 0.5 ends the fill at 100.
            bounds.right = bounds.left + bounds.width() * progress;
            fillPaint.setColor(0xFFFFE13A);
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
        }
        // The bounds are reset because the fill step shortened their right edge.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(bounds, radius, radius, strokePaint);
    }
}
