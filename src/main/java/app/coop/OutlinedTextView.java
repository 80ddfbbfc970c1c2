/*
 * Draws one string twice at the same spot, first with the stroke paint and then with the fill
 * paint, so the fill covers the inner half of the stroke and leaves a dark rim. Both paints get
 * the same typeface, size, spacing and center alignment in the constructor. onMeasure sizes the
 * view from the fill paint's text width and font height plus padding, and setText triggers both a
 * new measure and a redraw.
 */
package app.coop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

/** Texto centralizado em negrito itálico com contorno escuro, desenhado
 *  via Canvas. */
public final class OutlinedTextView extends View {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float padding;
    public String text;

    public OutlinedTextView(Context context, String text, float textSp, float paddingDp) {
        super(context);
        this.text = text;
        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSp,
            context.getResources().getDisplayMetrics());
        padding = paddingDp * context.getResources().getDisplayMetrics().density;
        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        for (Paint paint : new Paint[]{fillPaint, strokePaint}) {
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);
            paint.setLetterSpacing(0.04f);
            paint.setTextAlign(Paint.Align.CENTER);
        }
        fillPaint.setColor(0xFFFFE13A); // amarelo
        strokePaint.setColor(0xFF0B0712); // contorno escuro
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The stroke is twice the padding, so the rim reaches one padding past each glyph edge.
        // For example, paddingDp 2 at density 2 gives padding 4 px, a stroke of 8 px and 16 px of
        // extra measured width.
        strokePaint.setStrokeWidth(padding * 2);
    }
    @Override public final void onMeasure(int widthSpec, int heightSpec) {
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();
        setMeasuredDimension(resolveSize((int) Math.ceil(fillPaint.measureText(text) + padding * 4),
            widthSpec), resolveSize((int) Math.ceil((metrics.descent - metrics.ascent) + padding * 3),
            heightSpec));
    }
    @Override public final void onDraw(Canvas canvas) {
        Paint.FontMetrics metrics = fillPaint.getFontMetrics();
        // This centers the ascent-to-descent box vertically. For example, with height 100, ascent
        // -40 and descent 10, the text is 50 tall and the baseline is (100 - 50) / 2 + 40 = 65.
        float baseline = (getHeight() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
        canvas.drawText(text, getWidth() / 2f, baseline, strokePaint); // contorno por baixo do preenchimento
        canvas.drawText(text, getWidth() / 2f, baseline, fillPaint);
    }
    /**
     * The measured width depends on the text, so a redraw alone would leave the old size.
     */
    public void setText(String text) { this.text = text; requestLayout(); invalidate(); }
}
