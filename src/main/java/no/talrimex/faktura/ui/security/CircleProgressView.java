/*
 * Draws a grey full ring and, over it, a coloured arc whose sweep is proportional to the percent
 * set by setPercent. The ring is the largest square that fits inside the padding, centred, and
 * inset by half the stroke so the stroke stays inside the view.
 */
package no.talrimex.faktura.ui.security;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import no.talrimex.faktura.R;

/**
 * A ring that fills clockwise from the top as the scan percent grows.
 */
public class CircleProgressView extends View {

	/**
	 * Converted to pixels with the display density in the constructor, so at density 2 the stroke
	 * is 16 px.
	 */
	private static final float STROKE_WIDTH_DP = 8f;

	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	private int mPercent = 0;

	/**
	 * Only the two-argument constructor exists, so the view is made by inflation from a layout or
	 * with an explicit attribute set.
	 */
	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;

		mTrackPaint.setStyle(Paint.Style.STROKE);
		mTrackPaint.setStrokeWidth(strokeWidth);
		mTrackPaint.setColor(Color.LTGRAY);

		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(strokeWidth);
		mProgressPaint.setColor(getResources().getColor(R.color.security_active));
	}

	/**
	 * Values outside 0..100 are clamped.
	 */
	public void setPercent(int percent) {
		// For example, 150 becomes 100 and -5 becomes 0, so the sweep never goes past a full
		// circle. invalidate schedules the redraw.
		mPercent = Math.max(0, Math.min(100, percent));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A stroke is centred on its path, so insetting by half its width keeps the outer edge of
		// the ring inside the square.
		float inset = mTrackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		// Centres the square in the content area. For a 200x100 view with no padding and a 16 px
		// stroke, size is 100, left is 50 and top is 0, giving bounds 58, 8, 142, 92.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

		canvas.drawArc(mBounds, 0, 360, false, mTrackPaint);
		// A start angle of -90 puts the start at the top. The sweep is computed in float, so 25
		// percent gives exactly 90 degrees, clockwise.
		canvas.drawArc(mBounds, -90, 360f * mPercent / 100, false, mProgressPaint);
	}
}
