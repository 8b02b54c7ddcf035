/*
 * Draws a scrolling heartbeat-like trace that loops while the view is attached to a window. An
 * infinite linear animator moves phase from 0 to 1 every 3200 ms, and onDraw rebuilds the path
 * shifted left by phase times one cycle width. Because the pattern repeats every cycle, the jump
 * from 1 back to 0 leaves the picture unchanged.
 */
package com.melrotec.hrfile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class PulseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    private float phase = 0f;
    private ValueAnimator animator;

    public PulseView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.8f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(dp(5f));
        glow.setAlpha(36);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check prevents a second animator on repeated attach calls; detach sets it back
        // to null so the next attach starts a fresh one.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(3200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(a -> {
                phase = (Float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;

        // Transparent stops at both ends make the trace fade in at the left edge and out at the
        // right.
        int[] colors = new int[]{0x00FF7A8A, 0xFFFF7A8A, 0xFFFFC27A, 0x00FFC27A};
        paint.setShader(new LinearGradient(0, 0, width, 0, colors,
                new float[]{0f, 0.3f, 0.75f, 1f}, Shader.TileMode.CLAMP));
        glow.setColor(0x24FF7A8A);

        path.reset();
        float baseline = height * 0.56f;
        float cycle = width * 0.34f;
        float offset = -phase * cycle;
        // Six cycles, each 34% of the width, start one cycle left of the offset; the first always
        // lies left of the view and the last starts beyond its right edge at every phase.
        for (int cycleIndex = -1; cycleIndex < 5; cycleIndex++) {
            float x = offset + cycleIndex * cycle;
            path.moveTo(x, baseline);
            // Each cycle runs flat to 20% of its width, dips and rises, spikes up to 34% of the
            // height above the baseline, drops, returns to the baseline, then runs flat to 90%.
            path.lineTo(x + cycle * 0.20f, baseline);
            path.lineTo(x + cycle * 0.27f, baseline - height * 0.08f);
            path.lineTo(x + cycle * 0.33f, baseline + height * 0.08f);
            path.lineTo(x + cycle * 0.39f, baseline - height * 0.34f);
            path.lineTo(x + cycle * 0.45f, baseline + height * 0.26f);
            path.lineTo(x + cycle * 0.51f, baseline - height * 0.06f);
            path.lineTo(x + cycle * 0.58f, baseline);
            path.lineTo(x + cycle * 0.90f, baseline);
        }
        // The wider glow stroke is drawn first so the thin gradient line sits on top of it.
        canvas.drawPath(path, glow);
        canvas.drawPath(path, paint);
    }

    private float dp(float value) {
        return value * density;
    }
}
