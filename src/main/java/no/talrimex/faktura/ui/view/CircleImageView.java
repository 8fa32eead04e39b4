/*
 * Clips the image to a circle that fits the view's smaller side and, when a border width above
 * zero is set, draws a ring over it. All three constructors run init, so the crop scale type and
 * the stroke style hold however the view is created.
 */
package no.talrimex.faktura.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import no.talrimex.faktura.ui.UiHelper;

/**
 * ImageView that shows its image cropped to a circle, with an optional border ring.
 */
public class CircleImageView extends ImageView {

	private final Path mClipPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Centre-crop fills the whole view with the image before clipping, so the circle has no
		// empty corners.
		setScaleType(ScaleType.CENTER_CROP);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
	}

	public void setBorderWidthInDp(int borderWidthInDp) {
		// The width is kept in pixels. A width of 0, the default, means no ring is drawn.
		mBorderWidth = UiHelper.dpToPixel(getContext(), borderWidthInDp);
		mBorderPaint.setStrokeWidth(mBorderWidth);
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// For a 100x80 view the radius is 40; with a 4 px border the ring is drawn at radius 38,
		// so its outer edge meets the clip edge at 40.
		float radius = Math.min(getWidth(), getHeight()) / 2f;

		// save and restore limit the clip to the image, so the ring drawn after restore is not
		// clipped.
		canvas.save();
		mClipPath.reset();
		mClipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();

		// The ring is drawn inside the circle so it is not cut off at the view's edges.
		if (mBorderWidth > 0) {
			canvas.drawCircle(centerX, centerY, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
