/*
 * Draws one of three chart kinds in a fixed frame: 48 slots of heart-rate min/max, 48 slots of an
 * auxiliary average, or a list of labelled day bars. Each setter stores its data, switches the
 * mode field and starts a reveal animation. onDraw picks the y range for the mode and draws the
 * grid and x labels. It then shows placeholder text, or draws the mode's series inside a clip
 * whose right edge follows the reveal fraction. All series map values through yOf and share the
 * same paints, so each draw method restores any shader or style it changes.
 */
package com.melrotec.hrfile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.Locale;

public class ChartView extends View {

    /**
     * Selects which data set onDraw renders; MODE_NONE makes hasData false, so only the frame and
     * the placeholder appear.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_HR = 1;
    private static final int MODE_AUX = 2;
    private static final int MODE_DAY = 3;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint minLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path1 = new Path();
    private final Path path2 = new Path();
    private final RectF rect = new RectF();
    /**
     * Pixels per dp, read once in the constructor and used by dp() for every size.
     */
    private final float density;

    private int mode = MODE_NONE;
    private AlgoParser.HrDay hrDay;
    private AlgoParser.AuxDay auxDay;
    private boolean lineMode = false;
    private String[] dayLabels;
    private int[] dayValues;
    private int dayColor = 0xFF4ADE80;
    /**
     * Top of the y axis in day mode; setDayBars keeps it above zero so the axis range is never
     * empty.
     */
    private float dayYMax = 1f;
    /**
     * Zero selects the data-dependent y floor in onDraw and the first base color in drawAux; any
     * other value keeps the 0–100 range and the second color.
     */
    private int auxKind = 0;

    /**
     * Visible fraction of the plot width, from 0 to 1; onDraw clips the series to left +
     * chartWidth * reveal.
     */
    private float reveal = 1f;
    private ValueAnimator animator;

    public ChartView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.TRANSPARENT);
        gridPaint.setColor(0xFF202536);
        gridPaint.setStrokeWidth(dp(1));
        textPaint.setColor(0xFF737B92);
        // The empty-state branch of onDraw changes this size and color, so drawGrid and
        // drawXLabels set them again on every draw.
        textPaint.setTextSize(dp(10));
        linePaint.setStrokeWidth(dp(2));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        minLinePaint.setStrokeWidth(dp(2));
        minLinePaint.setStrokeCap(Paint.Cap.ROUND);
        minLinePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setHrDay(AlgoParser.HrDay day, boolean line) {
        mode = MODE_HR;
        hrDay = day;
        lineMode = line;
        startReveal();
    }

    public void setAuxDay(AlgoParser.AuxDay day, int kind, boolean line) {
        mode = MODE_AUX;
        auxDay = day;
        auxKind = kind;
        lineMode = line;
        startReveal();
    }

    public void setDayBars(String[] labels, int[] values, int color, float yMax) {
        mode = MODE_DAY;
        dayLabels = labels;
        dayValues = values;
        dayColor = color;
        // A zero or negative maximum becomes 1 so the axis range stays positive.
        dayYMax = yMax <= 0 ? 1f : yMax;
        startReveal();
    }

    /**
     * Returns to the empty state with reveal at 1 so the frame shows in full; dayLabels keeps its
     * last value but is only read in day mode.
     */
    public void clear() {
        mode = MODE_NONE;
        hrDay = null;
        auxDay = null;
        dayValues = null;
        reveal = 1f;
        invalidate();
    }

    private void startReveal() {
        // Cancelling first stops the earlier animation's listener from overwriting reveal while
        // the new one runs.
        if (animator != null) animator.cancel();
        reveal = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(650);
        animator.setInterpolator(new DecelerateInterpolator(1.4f));
        // Each frame copies the animated fraction into reveal and redraws; the decelerate
        // interpolator makes the wipe fast at first and slow at the end.
        animator.addUpdateListener(a -> {
            reveal = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the update listener from invalidating a view that is no longer attached.
        if (animator != null) animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * HR and aux modes need a positive slot count; day mode needs at least one positive value, so
     * an all-zero list shows the placeholder; MODE_NONE falls through to false.
     */
    private boolean hasData() {
        if (mode == MODE_HR) return hrDay != null && hrDay.slotCount > 0;
        if (mode == MODE_AUX) return auxDay != null && auxDay.slotCount > 0;
        if (mode == MODE_DAY) {
            if (dayValues == null) return false;
            for (int value : dayValues) if (value > 0) return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Margins leave room for y labels on the left (44dp) and x labels below (28dp); a view
        // smaller than these returns without drawing anything.
        float left = dp(44), right = dp(10), top = dp(18), bottom = dp(28);
        float chartWidth = width - left - right;
        float chartHeight = height - top - bottom;
        if (chartWidth <= 0 || chartHeight <= 0) return;

        float minValue = 0f;
        float maxValue = 100f;
        if (mode == MODE_HR) {
            // HR uses a fixed 40–180 range; values outside it are clamped by yOf.
            minValue = 40f;
            maxValue = 180f;
        } else if (mode == MODE_AUX) {
            if (auxKind == 0) {
                minValue = 80f;
                if (auxDay != null) {
                    // For auxKind 0 the floor sits 4 below the day's lowest value, clamped to
                    // 0..80: minAll 60 gives 56, minAll 92 gives 80, and with no aux data it stays
                    // 80.
                    minValue = Math.min(80f, Math.max(0f, auxDay.minAll - 4f));
                }
                if (minValue >= 95f) {
                    minValue = 85f;
                    maxValue = 100f;
                }
            }
        } else if (mode == MODE_DAY) {
            maxValue = dayYMax;
        }

        // Grid and x labels are drawn before the clip, so the frame is complete while the series
        // is still revealing.
        drawGrid(canvas, left, top, chartWidth, chartHeight, minValue, maxValue);
        drawXLabels(canvas, left, top, chartWidth, chartHeight);

        if (!hasData()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setColor(0xFF737B92);
            textPaint.setTextSize(dp(13));
            // Placeholder text is centered in the plot area at 13dp; drawGrid sets the size back
            // to 10dp on the next draw.
            canvas.drawText("暂无数据", left + chartWidth / 2f, top + chartHeight / 2f, textPaint);
            return;
        }

        canvas.save();
        // The clip reaches 4dp past the plot on the left, right and bottom and 2dp above it, so
        // rounded caps and dots at the edges are not cut. Its right edge moves with reveal: at
        // reveal 0.5 on a 300px plot, drawing stops at 150px plus 4dp.
        canvas.clipRect(left - dp(4), top - dp(2), left + chartWidth * reveal + dp(4), top + chartHeight + dp(4));
        if (mode == MODE_HR) drawHr(canvas, left, top, chartWidth, chartHeight, minValue, maxValue);
        else if (mode == MODE_AUX) drawAux(canvas, left, top, chartWidth, chartHeight, minValue, maxValue);
        else drawDayBars(canvas, left, top, chartWidth, chartHeight, minValue, maxValue);
        canvas.restore();
    }

    private void drawGrid(Canvas canvas, float left, float top, float width, float height, float minValue, float maxValue) {
        textPaint.setTextSize(dp(10));
        gridPaint.setColor(0xFF202536);
        // Five lines at quarters of the height, labelled from maxValue at the top to minValue at
        // the bottom; in HR mode they read 180, 145, 110, 75 and 40.
        for (int i = 0; i <= 4; i++) {
            float ratio = i / 4f;
            float y = top + height * ratio;
            canvas.drawLine(left, y, left + width, y, gridPaint);
            float value = maxValue - (maxValue - minValue) * ratio;
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(0xFF737B92);
            // Labels are right-aligned 6dp left of the plot and lowered 3dp so the text sits
            // beside its line.
            canvas.drawText(formatAxis(value), left - dp(6), y + dp(3), textPaint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Only day mode abbreviates. Values of 10000 or more are divided by 10000, and values of 1000
     * or more by 1000, then printed with one decimal and the shown suffix; 25000 gives "2.5万".
     * Everything else is rounded to an integer.
     */
    private String formatAxis(float value) {
        if (mode == MODE_DAY) {
            if (value >= 10000) return String.format(Locale.US, "%.1f万", value / 10000f);
            if (value >= 1000) return String.format(Locale.US, "%.1f千", value / 1000f);
        }
        return String.valueOf(Math.round(value));
    }

    private void drawXLabels(Canvas canvas, float left, float top, float width, float height) {
        textPaint.setColor(0xFF737B92);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float y = top + height + dp(18);
        if (mode == MODE_DAY && dayLabels != null) {
            int count = dayLabels.length;
            // Up to 8 labels are all drawn; above that only every ceil(count/5)-th is drawn, so 30
            // labels give step 6 and show labels 0, 6, 12, 18 and 24. Each sits at its cell
            // center, matching drawDayBars.
            int step = count > 8 ? (int) Math.ceil(count / 5d) : 1;
            float cell = width / Math.max(1, count);
            textPaint.setTextSize(dp(10));
            for (int i = 0; i < count; i += step) {
                canvas.drawText(dayLabels[i], left + (i + 0.5f) * cell, y, textPaint);
            }
        } else {
            // Time axis for HR and aux modes, and for day mode when no labels are set; the end
            // labels are left- and right-aligned so they stay inside the plot edges.
            String[] labels = {"00:00", "06:00", "12:00", "18:00", "24:00"};
            textPaint.setTextSize(dp(10));
            for (int i = 0; i < labels.length; i++) {
                float x = left + width * i / (labels.length - 1f);
                if (i == 0) textPaint.setTextAlign(Paint.Align.LEFT);
                else if (i == labels.length - 1) textPaint.setTextAlign(Paint.Align.RIGHT);
                else textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(labels[i], x, y, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawHr(Canvas canvas, float left, float top, float width, float height, float minValue, float maxValue) {
        // The width is split into 48 equal slots and each point sits at its slot center, so across
        // the 00:00–24:00 axis each slot spans half an hour.
        float slot = width / 48f;
        if (!lineMode) {
            int[] colors = new int[]{0xFFFF8A5C, 0xFFFF5E62};
            barPaint.setShader(new LinearGradient(0, top, 0, top + height, colors, null, Shader.TileMode.CLAMP));
            barPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 48; i++) {
                // Slots with a max of 0 or below have no reading and are skipped.
                if (hrDay.max[i] > 0) {
                    float x = left + (i + 0.5f) * slot;
                    float topY = yOf(hrDay.max[i], minValue, maxValue, top, height);
                    float bottomY = yOf(hrDay.min[i], minValue, maxValue, top, height);
                    // Bars shorter than 2.5dp, for example when min equals max, are stretched
                    // downward so they stay visible.
                    if (bottomY - topY < dp(2.5f)) bottomY = topY + dp(2.5f);
                    // Half-width is 30% of a slot but at least 1.4dp; using it as the corner
                    // radius fully rounds both ends.
                    float bar = Math.max(dp(1.4f), slot * 0.30f);
                    rect.set(x - bar, topY, x + bar, bottomY);
                    canvas.drawRoundRect(rect, bar, bar, barPaint);
                }
            }
            // Removing the gradient keeps the shared barPaint from carrying the shader into other
            // draws.
            barPaint.setShader(null);
            return;
        }

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(0xFFFF6B6B);
        minLinePaint.setStyle(Paint.Style.STROKE);
        minLinePaint.setColor(0xFF6FB6FF);
        // Draws the max series in linePaint first, then the min series in minLinePaint.
        drawHrLine(canvas, hrDay, true, left, top, width, height, minValue, maxValue);
        drawHrLine(canvas, hrDay, false, left, top, width, height, minValue, maxValue);
    }

    /**
     * Builds one polyline from either the max or the min values. A slot with no max reading ends
     * the current segment, so the next present slot starts with moveTo instead of bridging the
     * gap. Dots are then drawn at each present slot with the paint switched to FILL, and the paint
     * is set back to STROKE for later path draws.
     */
    private void drawHrLine(Canvas canvas, AlgoParser.HrDay day, boolean max, float left, float top, float width, float height, float minValue, float maxValue) {
        float slot = width / 48f;
        Path path = new Path();
        boolean newSeg = true;
        for (int i = 0; i < 48; i++) {
            // Presence is tested on max for both series, so min values are plotted only where max
            // is positive.
            if (day.max[i] <= 0) {
                newSeg = true;
                continue;
            }
            float x = left + (i + 0.5f) * slot;
            float y = yOf(max ? day.max[i] : day.min[i], minValue, maxValue, top, height);
            if (newSeg) path.moveTo(x, y);
            else path.lineTo(x, y);
            newSeg = false;
        }
        Paint paint = max ? linePaint : minLinePaint;
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 48; i++) {
            if (day.max[i] <= 0) continue;
            canvas.drawCircle(left + (i + 0.5f) * slot,
                    yOf(max ? day.max[i] : day.min[i], minValue, maxValue, top, height), dp(1.7f), paint);
        }
        paint.setStyle(Paint.Style.STROKE);
    }

    private void drawAux(Canvas canvas, float left, float top, float width, float height, float minValue, float maxValue) {
        int base = auxKind == 0 ? 0xFF4CC9F0 : 0xFFB388FF;
        float slot = width / 48f;
        if (!lineMode) {
            barPaint.setShader(new LinearGradient(0, top, 0, top + height,
                    new int[]{base, base & 0x00FFFFFF | 0x55000000}, null, Shader.TileMode.CLAMP));
            barPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 48; i++) {
                if (auxDay.avg[i] <= 0) continue;
                float x = left + (i + 0.5f) * slot;
                float y = yOf(auxDay.avg[i], minValue, maxValue, top, height);
                float bar = Math.max(dp(1.3f), slot * 0.29f);
                // Aux bars rise from the plot bottom to the average, whereas HR bars span from min
                // to max.
                rect.set(x - bar, y, x + bar, top + height);
                canvas.drawRoundRect(rect, bar, bar, barPaint);
            }
            barPaint.setShader(null);
            return;
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(base);
        Path path = new Path();
        boolean newSeg = true;
        for (int i = 0; i < 48; i++) {
            // Gaps split the line the same way as in drawHrLine.
            if (auxDay.avg[i] <= 0) {
                newSeg = true;
                continue;
            }
            float x = left + (i + 0.5f) * slot;
            float y = yOf(auxDay.avg[i], minValue, maxValue, top, height);
            if (newSeg) path.moveTo(x, y);
            else path.lineTo(x, y);
            newSeg = false;
        }
        canvas.drawPath(path, linePaint);
        // Dots need FILL; the style is restored afterwards so the next path draw is stroked.
        linePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 48; i++) {
            if (auxDay.avg[i] <= 0) continue;
            canvas.drawCircle(left + (i + 0.5f) * slot,
                    yOf(auxDay.avg[i], minValue, maxValue, top, height), dp(1.6f), linePaint);
        }
        linePaint.setStyle(Paint.Style.STROKE);
    }

    private void drawDayBars(Canvas canvas, float left, float top, float width, float height, float minValue, float maxValue) {
        int count = dayValues == null ? 0 : dayValues.length;
        if (count <= 0) return;
        float cell = width / count;
        // Half-width is 28% of a cell, clamped to 3–17dp; seven values over a 300dp plot give a
        // 42.9dp cell and a 12dp half-width.
        float bar = Math.min(dp(17), Math.max(dp(3), cell * 0.28f));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setShader(new LinearGradient(0, top, 0, top + height,
                new int[]{dayColor, dayColor & 0x00FFFFFF | 0x66000000}, null, Shader.TileMode.CLAMP));
        for (int i = 0; i < count; i++) {
            int value = dayValues[i];
            // Zero and negative values draw no bar.
            if (value <= 0) continue;
            float x = left + (i + 0.5f) * cell;
            float y = yOf(value, minValue, maxValue, top, height);
            rect.set(x - bar, y, x + bar, top + height);
            // Corner radii differ: the full half-width horizontally and 70% of it vertically.
            canvas.drawRoundRect(rect, bar, bar * 0.7f, barPaint);
        }
        barPaint.setShader(null);
    }

    /**
     * Maps a value linearly onto the plot, with minValue at the bottom and maxValue at the top,
     * after clamping the value into that range. An empty or inverted range is widened to one unit.
     * In HR mode, 110 within 40–180 gives ratio 0.5, which is the vertical middle of the plot.
     */
    private float yOf(float value, float minValue, float maxValue, float top, float height) {
        if (maxValue <= minValue) maxValue = minValue + 1f;
        if (value < minValue) value = minValue;
        if (value > maxValue) value = maxValue;
        float ratio = (value - minValue) / (maxValue - minValue);
        return top + height * (1f - ratio);
    }

    private float dp(float value) {
        return value * density;
    }
}
