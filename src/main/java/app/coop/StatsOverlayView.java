/*
 * Renders a draggable stats panel over the host activity: either a collapsed pill showing only
 * FPS, or an expanded card with a header, CPU, GPU and memory gauges, and an audio row. The host
 * pushes a float array through setValues, which also samples system memory and the process
 * resident size, then sets visibility and requests a redraw; onDraw only reads those fields.
 * onTouchEvent tells drags (past touchSlop, with the position saved to prefs) apart from taps that
 * toggle setCollapsed. setCollapsed persists the state, resizes the layout params and re-clamps
 * the view inside its parent.
 */
package app.coop;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.naruto.port.NarutoActivity;

/** Draggable stats pill with circular CPU, GPU and RAM gauges. */
public final class StatsOverlayView extends View {
    public final SharedPreferences prefs;
    public final ActivityManager activityManager;
    public final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    public final float density;
    public boolean collapsed;

    /**
     * A null array hides the view and skips drawing. onDraw reads indexes 0..4 unconditionally but
     * reads 5..7 only when the length is at least 8, and it shows negative fps or load values as
     * "--".
     */
    public float[] values; // [fps, cpuLoad, cpuMhz, gpuLoad, gpuMhz, audioFailures, audioQueue, mixMs]
    /**
     * -1 marks an unknown value, which the gauge and RAM label render as "--".
     */
    public float memUsedPercent = -1f, ramMb = -1f;

    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF oval = new RectF();

    /**
     * dragging spans one gesture from touch down, and moved becomes true once the finger passes
     * touchSlop; moved decides between saving the position and handling a tap.
     */
    public boolean dragging, moved;
    /**
     * downX/downY are the raw screen coordinates at touch down, used for the slop test;
     * grabX/grabY are the finger's offset from the view's top-left, so the view does not jump when
     * it starts following.
     */
    public float downX, downY, grabX, grabY;
    public final float touchSlop;

    public StatsOverlayView(NarutoActivity host, SharedPreferences prefs) {
        super(host);
        this.prefs = prefs;
        this.activityManager = (ActivityManager) host.getSystemService(NarutoActivity.ACTIVITY_SERVICE);
        this.density = host.getResources().getDisplayMetrics().density;
        this.touchSlop = 8 * density;
        this.collapsed = prefs.getBoolean("stats_collapsed", false);
        int saved = LauncherUtils.getIntSetting(host, "ui_resolution", 2);
        // The stored index is clamped to 0..3 before it is used to index the label array.
        resLabel = LauncherUtils.RESOLUTION_LABELS[Math.max(0, Math.min(3, saved))];

        bgPaint.setColor(0x99000000);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0x40FFFFFF);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(2f, 1f, 1f, 0xFF000000);
        dotPaint.setColor(0x40FFFFFF);
    }

    /**
     * The pill is 74x30 dp and the card 230x112 dp; at density 2 that is 148x60 px versus 460x224
     * px. The clamp is posted so that it runs after the layout has applied the new size.
     */
    private void setCollapsed(boolean value) {
        collapsed = value;
        prefs.edit().putBoolean("stats_collapsed", collapsed).apply();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = Math.round((collapsed ? 74 : 230) * density);
            params.height = Math.round((collapsed ? 30 : 112) * density);
            setLayoutParams(params);
        }
        post(() -> {
            clampToParent();
        });
        invalidate();
    }

    /**
     * Keeps the view inside its parent's bounds. It does nothing until the parent has been laid
     * out with a nonzero width, and if the view is larger than the parent, max(0, ...) pins it to
     * 0.
     */
    public final void clampToParent() {
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent.getWidth() == 0) return;
        setX(Math.max(0, Math.min(getX(), parent.getWidth() - getWidth())));
        setY(Math.max(0, Math.min(getY(), parent.getHeight() - getHeight())));
    }

    /**
     * For example, 0 gives "CPU -- MHz", 1800 gives "CPU 1.80 GHz" and 650 gives "GPU 650 MHz".
     * String.format uses the default locale, so the decimal separator can vary.
     */
    public static String formatMetric(String prefix, float mhz) {
        if (mhz <= 0f) return prefix + " -- MHz";
        if (mhz >= 1000f) return String.format("%s %.2f GHz", prefix, mhz / 1000f);
        return String.format("%s %.0f MHz", prefix, mhz);
    }

    /**
     * Draws a full faint ring, then a coloured arc clockwise from 12 o'clock whose hue goes from
     * green at 0% to red at 100%. For load 75 the hue is 30 and the arc spans 270 degrees. A
     * negative load draws only the ring and "--".
     */
    public final void drawGauge(Canvas canvas, float cx, float cy, float radius, float load, String bottomLabel) {
        float stroke = 5 * density;
        ringPaint.setStrokeWidth(stroke);
        trackPaint.setStrokeWidth(stroke);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(oval, ringPaint);
        if (load >= 0f) {
            float pct = Math.max(0f, Math.min(1f, load / 100f));
            float[] hsv = {(1f - pct) * 120f, 0.85f, 1f};
            trackPaint.setColor(Color.HSVToColor(hsv));
            canvas.drawArc(oval, -90f, 360f * Math.min(load, 100f) / 100f, false, trackPaint);
        }
        textPaint.setTextSize(12 * density);
        String pctText = (load >= 0f) ? String.format("%.0f%%", load) : "--";
        // Since ascent is negative, subtracting half of descent+ascent centres the text vertically
        // on cy.
        float midY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(pctText, cx, midY, textPaint);
        textPaint.setTextSize(9.5f * density);
        canvas.drawText(bottomLabel, cx, cy + radius + 13 * density, textPaint);
    }

    public final String resLabel;

    @Override
    public final void onDraw(Canvas canvas) {
        if (values == null) return;
        float w = getWidth(), h = getHeight();
        String fpsText = (values[0] >= 0f) ? String.format("%.0f FPS", values[0]) : "-- FPS";

        // The oval field is reused as the background bounds, which avoids allocating during
        // drawing.
        oval.set(0, 0, w, h);
        if (collapsed) {
            // A corner radius of half the height gives fully rounded ends.
            float r = h / 2f;
            canvas.drawRoundRect(oval, r, r, bgPaint);
            textPaint.setTextSize(13 * density);
            float baseY = r - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(fpsText, w / 2f, baseY, textPaint);
            return;
        }

        canvas.drawRoundRect(oval, 12 * density, 12 * density, bgPaint);

        // Header: FPS and resolution label, plus collapse dot on the right.
        textPaint.setTextSize(13 * density);
        String header = fpsText + " · " + resLabel;
        canvas.drawText(header, w / 2f, 17 * density, textPaint);
        // This dot lies inside the tap area (right 34 dp, top 30 dp) that onTouchEvent treats as
        // the collapse button.
        float hx = w - 16 * density, hy = 14 * density;
        canvas.drawCircle(hx, hy, 9 * density, dotPaint);
        textPaint.setTextSize(14 * density);
        float baseY = hy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("–", hx, baseY, textPaint);

        float radius = 20 * density;
        // The gauge centre sits at 26 + 20 + 4 = 50 dp, and each gauge label sits 13 dp below its
        // ring.
        float gaugeCy = 26 * density + radius + 4 * density;
        drawGauge(canvas, w * 0.18f, gaugeCy, radius, values[1], formatMetric("CPU", values[2]));
        drawGauge(canvas, w * 0.50f, gaugeCy, radius, values[3], formatMetric("GPU", values[4]));
        // Sizes of 1024 MB or more switch to GB, so 1536 becomes "RAM 1.5 GB". The ring shows
        // system-wide used memory, while this label shows the process resident size.
        String ramText = (ramMb >= 1024) ? String.format("RAM %.1f GB", ramMb / 1024f)
                : (ramMb >= 0) ? String.format("RAM %.0f MB", ramMb) : "RAM --";
        drawGauge(canvas, w * 0.82f, gaugeCy, radius, memUsedPercent, ramText);

        // Audio diagnostics row: failures, queue, mix time.
        if (values.length >= 8) {
            textPaint.setTextSize(9.5f * density);
            String audio = String.format("SOM  falhas %.0f  fila %.0f  mix %.1f ms",
                    values[5], values[6], values[7]);
            canvas.drawText(audio, w / 2f, h - 5 * density, textPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every branch returns true, so the view consumes the whole gesture, including the later
        // move and up events.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                moved = false;
                downX = event.getRawX();
                downY = event.getRawY();
                grabX = event.getRawX() - getX();
                grabY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Once set, moved stays true for the rest of the gesture, even if the finger
                    // returns near its start point.
                    if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
                        moved = true;
                    }
                    if (moved) {
                        setX(event.getRawX() - grabX);
                        setY(event.getRawY() - grabY);
                        clampToParent();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (moved) {
                        // A drag saves its position on either up or cancel. A tap is only acted on
                        // for ACTION_UP.
                        prefs.edit().putFloat("stats_x", getX()).putFloat("stats_y", getY()).apply();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // A tap expands the collapsed pill; when expanded, only the "–" area in the top-right collapses it.
                        if (collapsed) {
                            setCollapsed(false);
                        } else {
                            float tx = event.getX(), ty = event.getY();
                            // The test uses view-local coordinates.
                            if (tx > getWidth() - 34 * density && ty < 30 * density) {
                                setCollapsed(true);
                            }
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    public void setValues(float[] values) {
        // [fps, cpuLoad, cpuMhz, gpuLoad, gpuMhz, audioFailures, audioQueue, mixMs]
        this.values = values;
        // Memory is only sampled when values is non-null, which keeps a hidden panel from reading
        // /proc.
        if (values != null) {
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                if (memoryInfo.totalMem > 0) {
                    // For example, 8 GB total with 2 GB available gives 75.
                    memUsedPercent = 100f * (memoryInfo.totalMem - memoryInfo.availMem) / memoryInfo.totalMem;
                }
            }
            // Resident memory of the process from /proc/self/statm.
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.FileReader("/proc/self/statm"))) {
                String line = r.readLine();
                // The second statm field is resident pages, converted assuming 4096-byte pages, so
                // 51200 pages gives 200 MB. A missing file, a null line or a bad number leaves
                // ramMb at -1.
                long pages = Long.parseLong(line.trim().split("\\s+")[1]);
                ramMb = pages * 4096f / (1024f * 1024f);
            } catch (java.io.IOException | RuntimeException ignored) {
                ramMb = -1f;
            }
        }
        // Visibility follows whether values were supplied, so setValues(null) hides the panel.
        setVisibility(values == null ? GONE : VISIBLE);
        invalidate();
    }
}
