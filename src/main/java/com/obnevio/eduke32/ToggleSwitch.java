/*
 * Draws a compact on/off switch on a canvas: a rounded track whose colour blends from grey to
 * blue, with a white knob that slides across it. The position field holds the shared state, 0 when
 * off and 1 when on. setChecked either snaps position or animates it over 150 ms, and onDraw reads
 * it for both the track colour and the knob offset. Accessibility overrides report the view as a
 * platform switch with its checked state.
 */
package com.obnevio.eduke32;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

final class ToggleSwitch extends CompoundButton
{
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position;
    private ValueAnimator animator;

    ToggleSwitch(final Context context)
    {
        super(context);
        // Clears the default drawable, background, text, padding and minimum sizes so that only
        // onDraw's shapes appear and onMeasure sets the size.
        setButtonDrawable(null);
        setBackground(null);
        setText(null);
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setClickable(true);
        setFocusable(true);
        position = isChecked() ? 1f : 0f;
    }

    private float dp(final float value)
    {
        // Converts dp to pixels; at density 2, dp(64) gives 128.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // resolveSize keeps the preferred 64 by 48 dp unless the parent's spec forces or caps a
        // smaller size.
        setMeasuredDimension(resolveSize((int) dp(64), widthMeasureSpec),
                resolveSize((int) dp(48), heightMeasureSpec));
    }

    @Override
    public void setChecked(final boolean checked)
    {
        super.setChecked(checked);
        if (Build.VERSION.SDK_INT >= 30)
            setStateDescription(checked ? "On" : "Off");
        // A rapid second toggle cancels the first animation, and the new one starts from the
        // knob's current position.
        if (animator != null)
            animator.cancel();
        final float target = checked ? 1f : 0f;
        // Before layout or while detached, nothing on screen can animate, so the knob jumps
        // straight to its end.
        if (!isLaidOut() || !isAttachedToWindow()) {
            position = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(position, target);
        animator.setDuration(150);
        animator.addUpdateListener(animation -> {
            position = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        final float cx = getWidth() * .5f, cy = getHeight() * .5f;
        final float w = dp(26), h = dp(15);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(blend(0xFF46515E, 0xFF0878FF, position));
        paint.setAlpha(isEnabled() ? 255 : 105);
        canvas.drawRoundRect(cx - w, cy - h, cx + w, cy + h, h, h, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(isEnabled() ? 255 : 130);
        final float direction = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -1 : 1;
        // position*2-1 maps 0..1 to -1..1, so the knob moves up to 11 dp either side of centre,
        // and 0.5 centres it; under RTL the direction flips, so "on" sits on the left.
        canvas.drawCircle(cx + direction * ((position * 2f - 1f) * dp(11)), cy, dp(11), paint);
        if (isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xFFA4CDFF);
            canvas.drawRoundRect(cx - w - dp(3), cy - h - dp(3), cx + w + dp(3), cy + h + dp(3),
                    dp(18), dp(18), paint);
        }
    }

    private static int blend(final int from, final int to, final float amount)
    {
        // Mixes each channel linearly and truncates it; red going from 0x46 to 0x08 at amount 0.5
        // gives 70+(8-70)*0.5=39.
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * amount),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * amount),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount));
    }

    @Override
    public CharSequence getAccessibilityClassName()
    {
        return "android.widget.Switch";
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(true);
        info.setChecked(isChecked());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops update callbacks from invalidating a detached view, leaving the knob at its end state.
        if (animator != null)
            animator.cancel();
        position = isChecked() ? 1f : 0f;
        super.onDetachedFromWindow();
    }
}
