/*
 * Draws and edits two integer values inside a fixed integer range, stored as ints whatever T is.
 * The constructor reads and orders the bounds and selects the whole range. onTouchEvent picks a
 * thumb on the press and moves it through xToValue, and onDraw maps the values back with valueToX.
 * Both mappings use the same track, from getStartX to getEndX, inset by the thumb radius so the
 * thumbs stay inside the view. Every write keeps absoluteMin ≤ selectedMin ≤ selectedMax ≤
 * absoluteMax.
 */
package com.m123.chat.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.m123.chat.android.library.R;

/**
 * A seek bar with two thumbs that select a range of whole numbers. The absolute range comes from
 * the layout (app:absoluteMinValue, app:absoluteMaxValue); a touch moves the nearer thumb, and
 * the selected values show above their thumbs. The range is made of integers, so the values are
 * Integers: use it as RangeSeekBar&lt;Integer&gt;.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Bounds used when the layout leaves out the attributes.
	 */
	private static final int DEFAULT_ABSOLUTE_MIN_VALUE = 0;
	private static final int DEFAULT_ABSOLUTE_MAX_VALUE = 100;
	private static final int COLOR_LINE = Color.parseColor("#BDBDBD");
	private static final int COLOR_TEXT = Color.parseColor("#616161");
	private static final int COLOR_DISABLED = Color.parseColor("#9E9E9E");

	/**
	 * Which thumb the current touch drags; THUMB_NONE between gestures, so neither thumb is drawn
	 * pressed.
	 */
	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixel sizes, fixed at construction from the screen density.
	 */
	private final float thumbRadius;
	private final float lineHeight;
	private final float textGap;
	private final int activeColor;

	/**
	 * Not final, so the constructor can swap them when the layout gives them reversed.
	 */
	private int absoluteMinValue;
	private int absoluteMaxValue;
	private int selectedMinValue;
	private int selectedMaxValue;
	private int pressedThumb = THUMB_NONE;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// With density 2 the radius is 20 px, the track 8 px thick and the gap 8 px.
		thumbRadius = 10 * density;
		lineHeight = 4 * density;
		textGap = 4 * density;
		// scaledDensity follows the user's font size setting, so the labels scale with it.
		paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		activeColor = ContextCompat.getColor(context, R.color.seekbar_search);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
		try {
			absoluteMinValue = typedArray.getInt(R.styleable.RangeSeekBar_absoluteMinValue, DEFAULT_ABSOLUTE_MIN_VALUE);
			absoluteMaxValue = typedArray.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, DEFAULT_ABSOLUTE_MAX_VALUE);
		} finally {
			// recycle in finally returns the array even if a read throws.
			typedArray.recycle();
		}
		// Reversed bounds are swapped, so the mappings below never work with a negative span.
		if (absoluteMaxValue < absoluteMinValue) {
			int value = absoluteMinValue;
			absoluteMinValue = absoluteMaxValue;
			absoluteMaxValue = value;
		}
		selectedMinValue = absoluteMinValue;
		selectedMaxValue = absoluteMaxValue;
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMinValue() {
		// Boxed as an Integer whatever T is; the cast is not checked at runtime.
		return (T) Integer.valueOf(selectedMinValue);
	}

	@SuppressWarnings("unchecked")
	public T getSelectedMaxValue() {
		return (T) Integer.valueOf(selectedMaxValue);
	}

	/**
	 * Clamped to the absolute range; the maximum follows when it is below the new minimum.
	 */
	public void setSelectedMinValue(T value) {
		// Rounds to the nearest integer, then clamps: 12.6 becomes 13, and 200 with a range of 0
		// to 100 becomes 100.
		selectedMinValue = clamp(Math.round(value.floatValue()));
		selectedMaxValue = Math.max(selectedMaxValue, selectedMinValue);
		invalidate();
	}

	/**
	 * Clamped to the absolute range; the minimum follows when it is above the new maximum.
	 */
	public void setSelectedMaxValue(T value) {
		// Lowering the minimum to match keeps the order: with 30 to 60 selected, setting the
		// maximum to 20 gives 20 to 20.
		selectedMaxValue = clamp(Math.round(value.floatValue()));
		selectedMinValue = Math.min(selectedMinValue, selectedMaxValue);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200 px is used only when the parent sets no width limit; otherwise the bar takes all the
		// width offered, even under AT_MOST.
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Room for one line of text, the gap and a whole thumb, plus the vertical padding; only an
		// EXACTLY spec overrides it.
		int height = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent + textGap + 2 * thumbRadius)
				+ getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The track runs through the thumb centres, one radius above the bottom padding.
		float lineY = getHeight() - getPaddingBottom() - thumbRadius;
		float minX = valueToX(selectedMinValue);
		float maxX = valueToX(selectedMaxValue);
		int color = isEnabled() ? activeColor : COLOR_DISABLED;

		// Whole range, then the selected part
		paint.setColor(COLOR_LINE);
		// Drawn first so that the selected part covers it.
		canvas.drawRect(getStartX(), lineY - lineHeight / 2, getEndX(), lineY + lineHeight / 2, paint);
		paint.setColor(color);
		canvas.drawRect(minX, lineY - lineHeight / 2, maxX, lineY + lineHeight / 2, paint);

		drawThumb(canvas, minX, lineY, color, pressedThumb == THUMB_MIN);
		drawThumb(canvas, maxX, lineY, color, pressedThumb == THUMB_MAX);

		// Selected values above their thumbs
		paint.setColor(COLOR_TEXT);
		// Puts the baseline so that the text's descent ends textGap above the tops of the thumbs.
		float textY = lineY - thumbRadius - textGap - paint.getFontMetrics().descent;
		String minText = Integer.toString(selectedMinValue);
		String maxText = Integer.toString(selectedMaxValue);
		// Two labels collide when the thumbs are closer than half their summed widths plus the
		// gap: labels of 20 px and 24 px with an 8 px gap need the thumbs more than 30 px apart.
		if (maxX - minX < (paint.measureText(minText) + paint.measureText(maxText)) / 2 + textGap) {
			// Too close for two labels: one label for both, between the thumbs
			drawLabel(canvas, selectedMinValue == selectedMaxValue ? minText : minText + " - " + maxText, (minX + maxX) / 2, textY);
		} else {
			drawLabel(canvas, minText, minX, textY);
			drawLabel(canvas, maxText, maxX, textY);
		}
	}

	/**
	 * Centred on x, but kept inside the view.
	 */
	private void drawLabel(Canvas canvas, String text, float x, float y) {
		float halfWidth = paint.measureText(text) / 2;
		// Clamps the centre to the range from halfWidth to the width less halfWidth: a 30 px label
		// at x 5 is centred at 15, so its left edge is 0.
		canvas.drawText(text, Math.max(halfWidth, Math.min(getWidth() - halfWidth, x)), y, paint);
	}

	private void drawThumb(Canvas canvas, float x, float y, int color, boolean pressed) {
		paint.setColor(color);
		if (pressed) {
			// A pressed thumb gets a light halo
			paint.setAlpha(0x50);
			canvas.drawCircle(x, y, thumbRadius, paint);
			paint.setAlpha(0xFF);
			// Full alpha comes back for the solid core and for later paints.
			canvas.drawCircle(x, y, thumbRadius * 0.7f, paint);
		} else {
			// A released thumb is drawn as a ring: a coloured disc with a white centre.
			canvas.drawCircle(x, y, thumbRadius * 0.7f, paint);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, y, thumbRadius * 0.35f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar does not consume touches, so they pass to other views.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The thumb is chosen once per gesture, so a thumb dragged onto the other one
				// stops there and the two never swap.
				pressedThumb = getNearerThumb(event.getX());
				setPressed(true);
				if (getParent() != null) {
					// Keeps a scrolling parent from taking the drag
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Moving on the press makes a tap jump the nearer thumb to the touched value.
				moveThumb(event.getX());
				return true;
			case MotionEvent.ACTION_MOVE:
				moveThumb(event.getX());
				return true;
			case MotionEvent.ACTION_UP:
				moveThumb(event.getX());
				// Reports a click after the last move, as a view that consumes ACTION_UP should
				// for accessibility.
				performClick();
				release();
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture keeps the values that its moves set.
				release();
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	private void release() {
		pressedThumb = THUMB_NONE;
		setPressed(false);
		if (getParent() != null) {
			// Lets the parent intercept touches again once the gesture ends.
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		invalidate();
	}

	/**
	 * When both thumbs stand at the same place, the side of the touch chooses.
	 */
	private int getNearerThumb(float x) {
		float minDistance = Math.abs(x - valueToX(selectedMinValue));
		float maxDistance = Math.abs(x - valueToX(selectedMaxValue));
		// Equal distances arise mostly when the thumbs coincide. A touch to their right takes the
		// maximum and any other touch the minimum, so either thumb can be pulled out of the stack.
		if (minDistance == maxDistance) {
			return x > valueToX(selectedMaxValue) ? THUMB_MAX : THUMB_MIN;
		}
		return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
	}

	private void moveThumb(float x) {
		int value = xToValue(x);
		if (pressedThumb == THUMB_MIN) {
			// The dragged thumb stops at the other one instead of crossing it.
			selectedMinValue = Math.min(value, selectedMaxValue);
		} else if (pressedThumb == THUMB_MAX) {
			selectedMaxValue = Math.max(value, selectedMinValue);
		}
		invalidate();
	}

	private float getStartX() {
		return getPaddingLeft() + thumbRadius;
	}

	private float getEndX() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float valueToX(int value) {
		// A zero span would divide by zero, so every value maps to the start.
		if (absoluteMaxValue == absoluteMinValue) {
			return getStartX();
		}
		// Linear: with a range of 0 to 100 and a track from 20 to 220 px, value 25 maps to 20 +
		// 200 × 25 / 100 = 70.
		return getStartX() + (getEndX() - getStartX()) * (value - absoluteMinValue) / (absoluteMaxValue - absoluteMinValue);
	}

	private int xToValue(float x) {
		float width = getEndX() - getStartX();
		// Before layout, or when padding and thumbs fill the view, there is no track, so the
		// minimum is returned.
		if (width <= 0) {
			return absoluteMinValue;
		}
		// Inverse of valueToX, rounded and clamped, so touches beyond the ends give the bounds. On
		// the track above, x 73 gives round(53 / 200 × 100) = 27.
		return clamp(absoluteMinValue + Math.round((x - getStartX()) / width * (absoluteMaxValue - absoluteMinValue)));
	}

	private int clamp(int value) {
		return Math.max(absoluteMinValue, Math.min(absoluteMaxValue, value));
	}
}
