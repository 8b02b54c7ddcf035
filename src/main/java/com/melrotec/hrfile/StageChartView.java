/*
 * Draws a timeline of stages in four horizontal lanes, with each segment of the set StageDay shown
 * as a rounded block in its lane. Segment timestamps are in seconds and are placed in proportion
 * to the day's startTs..endTs span. A thin vertical connector marks each change of lane between
 * consecutive segments, and the start and end times are printed below the lanes.
 */
package com.melrotec.hrfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StageChartView extends View {
    private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint block = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint link = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Colors and labels are indexed by lane, from 0 at the top to 3 at the bottom.
     */
    private final int[] colors = new int[]{0xFFF97316, 0xFF38BDF8, 0xFF3B82F6, 0xFF3343C8};
    private final String[] labels = new String[]{"清醒", "REM", "浅睡", "深睡"};
    private final float density;
    private AlgoParser.StageDay day;

    public StageChartView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        grid.setColor(0xFF202536);
        grid.setStrokeWidth(dp(1));
        text.setColor(0xFF737B92);
        text.setTextSize(dp(9));
        link.setColor(0xFF4B556B);
        link.setStrokeWidth(dp(1.4f));
    }

    public void setStageDay(AlgoParser.StageDay stageDay) {
        this.day = stageDay;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float left = dp(38);
        float right = dp(6);
        float top = dp(12);
        float bottom = dp(24);
        float chartW = w - left - right;
        float chartH = h - top - bottom;
        if (chartW <= 0 || chartH <= 0) return;

        float laneH = chartH / 4f;
        for (int i = 0; i < 4; i++) {
            float y = top + i * laneH;
            canvas.drawLine(left, y, left + chartW, y, grid);
            text.setTextAlign(Paint.Align.LEFT);
            text.setColor(0xFF737B92);
            // Each label starts 2dp from the view's left edge, with its baseline at 62% of the
            // lane's height.
            canvas.drawText(labels[i], dp(2), y + laneH * 0.62f, text);
        }
        canvas.drawLine(left, top + chartH, left + chartW, top + chartH, grid);

        // Only the empty lanes are drawn when there is no day, no segments, or an end that is not
        // after the start.
        if (day == null || day.stages.isEmpty() || day.endTs <= day.startTs) return;
        long start = day.startTs;
        long span = Math.max(1, day.endTs - start);
        int lastLane = -1;
        for (int i = 0; i < day.stages.size(); i++) {
            AlgoParser.StageSegment seg = day.stages.get(i);
            // Stage values outside 0..3 are clamped to the nearest lane.
            int lane = Math.max(0, Math.min(3, seg.stage));
            // With startTs 0 and endTs 28800, a segment from 7200 to 10800 spans 25% to 37.5% of
            // chartW.
            float x1 = left + chartW * (seg.startTs - start) / span;
            float x2 = left + chartW * (seg.endTs - start) / span;
            // Zero-length or reversed segments still get a 1dp sliver.
            if (x2 <= x1) x2 = x1 + dp(1);
            float y1 = top + lane * laneH + dp(2);
            float y2 = top + (lane + 1) * laneH - dp(3);
            rect.set(x1, y1, x2, y2);
            block.setColor(colors[lane]);
            // The radius is capped at 35% of the block width so narrow blocks are not
            // over-rounded.
            float radius = Math.min(dp(6), (x2 - x1) * 0.35f);
            canvas.drawRoundRect(rect, radius, radius, block);
            // When consecutive segments change lane, a vertical line at the new segment's start
            // joins the two lane centers.
            if (lastLane >= 0 && lastLane != lane) {
                float py1 = top + lastLane * laneH + laneH * 0.5f;
                float py2 = top + lane * laneH + laneH * 0.5f;
                canvas.drawLine(x1, py1, x1, py2, link);
            }
            lastLane = lane;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.US);
        text.setTextAlign(Paint.Align.LEFT);
        text.setColor(0xFF8B93AA);
        // Seconds are converted to milliseconds for Date and printed as HH:mm in the default time
        // zone, since the formatter sets none.
        canvas.drawText(fmt.format(new Date(day.startTs * 1000L)), left, h - dp(6), text);
        text.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(fmt.format(new Date(day.endTs * 1000L)), left + chartW, h - dp(6), text);
    }

    private float dp(float v) {
        return v * density;
    }
}
