/*
 * Draws a usage circle in one of three styles, chosen by the CircleType. The styles are a stroked
 * outline, which can carry a centred suitcase icon for abroad; a solid filled disc; or a metered
 * gauge built from bitmap and SVG resources. Each setter stores its value, drops the cached gauge
 * bitmap and asks for a redraw. onDraw then rebuilds the gauge at the current size, and only when
 * the LIMIT style is drawn. onMeasure forces a square size, and onSizeChanged clears the cache and
 * passes the new size to an optional SizeChangedListener.
 */
package no.talrimex.faktura.ui.view.usage;

import static java.lang.Math.floor;
import static java.lang.Math.min;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import no.talrimex.faktura.R;

public class CircleView extends LinearLayout {

	/**
	 * Selects the drawing path in onDraw: UNUSED draws an outline, NO_LIMIT a filled disc and
	 * LIMIT the cached metered gauge.
	 */
	public enum CircleType {
		UNUSED, LIMIT, NO_LIMIT
	}

	private CircleType mCircleType = CircleType.UNUSED;

	private int mColor;

	/**
	 * Fraction of the gauge used, where 1.0 is full, and null when not set. The gauge render caps
	 * it at 1.0 and writes the result back, so after one LIMIT draw a null becomes 0.0, and the
	 * UNUSED style then no longer draws the abroad icon.
	 */
	private Double mUsedPercent;

	/**
	 * Gauge rendered at the view's size by renderMeteredToBitmap; null means it must be rebuilt on
	 * the next LIMIT draw. Every setter and every size change clears it.
	 */
	private Bitmap mCircleBitmap;

	private boolean mFullSpeedBandwidthAvailable = true;
	
	private boolean mIsExpired;

	private SizeChangedListener mSizeChangedListener;

	private boolean mIsAbroad;

	public CircleView(Context context) {
		super(context);
		// ViewGroups skip onDraw by default, so this flag must be cleared for the circle to appear
		// at all.
		setWillNotDraw(false);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	public void setType(CircleType circleType) {
		mCircleType = circleType;
		// Clearing the cached gauge before invalidate makes the next LIMIT draw use the new value;
		// each setter below follows the same pair of calls.
		invalidateCircle();
		invalidate();
	}

	public CircleType getType() {
		return mCircleType;
	}

	public void setColor(int color) {
		mColor = color;
		invalidateCircle();
		invalidate();
	}

	public void setUsedPercent(Double usedPercent) {
		mUsedPercent = usedPercent;
		invalidateCircle();
		invalidate();
	}
	
	public void setIsExpired(boolean isExpired){
		mIsExpired = isExpired;
		invalidateCircle();
		invalidate();
	}
	
	public boolean isExpired(){
		return mIsExpired;
	}

	public void setAbroad(boolean isAbroad) {
		mIsAbroad = isAbroad;
		invalidateCircle();
		invalidate();
	}
	
	public boolean isAbroad(){
		return mIsAbroad;
	}

	public void setFullSpeedBandwidthAvailable(boolean fullSpeedBandwidthAvailable) {
		mFullSpeedBandwidthAvailable = fullSpeedBandwidthAvailable;
		invalidateCircle();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		switch (mCircleType) {
		case UNUSED:
			drawOutline(canvas);
			// The suitcase icon shows only while no used percentage is set, such as after
			// setUsedPercent(null).
			if (isAbroad() && mUsedPercent == null) {
				drawAbroadIllustration(canvas);
			}
			break;
		case NO_LIMIT:
			drawFilled(canvas);
			break;
		case LIMIT:
			// Rendered lazily at the current size, so the view must already be laid out with a
			// non-zero size, since Bitmap.createBitmap rejects zero dimensions.
			if (mCircleBitmap == null) {
				mCircleBitmap = renderMeteredToBitmap(getWidth(), getHeight());
			}
			canvas.drawBitmap(mCircleBitmap, 0, 0, null);
			break;
		default:
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The cached gauge was drawn for the old size, so it is dropped before the redraw, and the
		// listener is told only afterwards.
		invalidateCircle();
		invalidate();
		if (mSizeChangedListener != null) {
			mSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
		mSizeChangedListener = sizeChangedListener;
	}

	private Bitmap renderMeteredToBitmap(int width, int height) {
		Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		drawMetered(canvas, width, height);
		return mutableBitmap;
	}

	public void invalidateCircle() {
		mCircleBitmap = null;
	}

	/**
	 * Layers the gauge from the bottom up: background bitmap, mask SVG, a white wedge over the
	 * unused part, then the inner-circle SVG on top. Every layer uses a square with sides equal to
	 * the width, which matches the square size onMeasure sets.
	 */
	private void drawMetered(Canvas canvas, int width, int height) {
		canvas.drawColor(Color.TRANSPARENT);
		Rect area = new Rect(0, 0, width, width);

		Paint bg1Paint = new Paint();
		drawBitmap(canvas, area, bg1Paint, getOuterCircleBackgroundResId());

		drawSvg(canvas, area, getOuterCircleMaskResId());

		// Treats null as 0.0 and caps the value at 1.0; values below zero pass through unchanged.
		mUsedPercent = min(1.0, mUsedPercent == null ? 0.0 : mUsedPercent);
		double unUsedPercent = 1.0 - mUsedPercent;
		Paint usagePaint = new Paint();
		usagePaint.setColor(Color.WHITE);
		// The wedge starts at -90 minus the unused sweep and runs clockwise back to -90, the 12
		// o'clock point. For 25% used, unused is 0.75, so it starts at -360 (3 o'clock) and sweeps
		// 270 degrees, leaving the quarter from 12 to 3 o'clock uncovered as the used part.
		canvas.drawArc(new RectF(area), (float) (-90.0 - (360 * unUsedPercent)), (float) (360 * unUsedPercent), true,
				usagePaint);
		drawSvg(canvas, area, getInnerCircleResId());
	}

	/**
	 * Throttled takes priority over location; otherwise the abroad or inland background is picked.
	 */
	private int getOuterCircleBackgroundResId() {
		return mFullSpeedBandwidthAvailable ?
				isAbroad() ? R.drawable.view_usage_background_abroad : R.drawable.view_usage_background_inland :
				R.drawable.view_usage_background_throttled;
	}

	private int getOuterCircleMaskResId() {
		// A true thin flag picks the resources without the _small suffix, here and in
		// getInnerCircleResId.
		return isThin() ? R.raw.view_usage_background_mask : R.raw.view_usage_background_mask_small;
	}

	private void drawBitmap(Canvas canvas, Rect rect, Paint paint, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
		canvas.drawBitmap(bitmap, null, rect, paint);
	}

	private boolean isThin() {
		return mThin;
	}

	/**
	 * Neither clears the cached gauge nor requests a redraw, so the new value shows only after
	 * another setter or a size change rebuilds the bitmap.
	 */
	public void setThin(boolean value) {
		mThin = value;
	}

	private boolean mThin = false;

	private int getInnerCircleResId() {
		// Checks run in priority order: throttled, then expired (split by abroad), then abroad,
		// then inland. Each branch picks its variant by the thin flag.
		if (!mFullSpeedBandwidthAvailable) {
			return isThin() ? R.raw.view_usage_inner_circle_throttled : R.raw.view_usage_inner_circle_throttled_small;
		} else if(mIsExpired){
			return isAbroad() ? isThin() ? 
			R.raw.view_usage_inner_circle_abroad_expired : R.raw.view_usage_inner_circle_abroad_expired_small:
			isThin() ?R.raw.view_usage_inner_circle_expired : R.raw.view_usage_inner_circle_expired_small;
		}
		else if(isAbroad()){ 
			return isThin() ? R.raw.view_usage_inner_circle_abroad : R.raw.view_usage_inner_circle_abroad_small;
		} else {
			return isThin() ? R.raw.view_usage_inner_circle_inland : R.raw.view_usage_inner_circle_inland_small;
		}
	}

	private void drawSvg(Canvas canvas, Rect area, int resId) {
		try {
			// Switches the whole view to a software layer on every SVG draw.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			SVG svg = SVG.getFromResource(getResources(), resId);
			// Sizing the SVG document to the area makes it scale to fill it. The save and restore
			// keep the translation from carrying into later layers.
			svg.setDocumentHeight(area.height());
			svg.setDocumentWidth(area.width());
			canvas.save();
			canvas.translate(area.left, area.top);
			svg.renderToCanvas(canvas, new RectF(area));
			canvas.restore();
		} catch (final SVGParseException e) {
			// A resource that fails to parse is printed and its layer is left out, while the rest
			// of the gauge still draws.
			e.printStackTrace();
		}
	}

	private void drawFilled(Canvas canvas) {
		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(mColor);
		circlePaint.setStyle(Style.FILL);
		drawCircle(canvas, circlePaint);
	}

	private void drawOutline(Canvas canvas) {
		Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		circlePaint.setColor(mColor);
		circlePaint.setStyle(Style.STROKE);
		drawCircle(canvas, circlePaint);
	}

	private void drawCircle(Canvas canvas, Paint paint) {
		int width = getWidth();
		int height = getHeight();
		// The radius fits the smaller side, rounded down. A 101 by 80 view gives a radius of 40
		// centred at (50, 40).
		int radius = (int) floor(min(getWidth(), getHeight()) / 2.0);
		canvas.drawCircle(width / 2, height / 2, radius, paint);
	}

	private void drawAbroadIllustration(Canvas canvas) {
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_abroad_usage_suitcase);
		// Centres the icon at its own pixel size, using the canvas width for both axes because
		// onMeasure makes the view square. A 300-wide canvas and a 120 by 80 icon give paddings of
		// 90 and 110 and the rect (90, 110, 210, 190).
		int paddingX = (canvas.getWidth() - icon.getWidth()) / 2;
		int paddingY = (canvas.getWidth() - icon.getHeight()) / 2;
		Rect area = new Rect(paddingX, paddingY, canvas.getWidth() - paddingX, canvas.getWidth() - paddingY);
		canvas.drawBitmap(icon, null, area, null);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The parent has determined an exact size for the child.
		// The child is going to be given those bounds regardless
		// of how big it wants to be.

		// The parent has not imposed any constraint on the child.
		// It can be whatever size it wants.

		// The parent has determined a maximum size for the child.
		// The child can be as large as it wants up to the specified size.

		int desiredWidth = 100;
		// Fallback size, used only when the parent sets no constraint on that dimension.
		int desiredHeight = 100;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// Measure Width
		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			width = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			if (heightMode == MeasureSpec.EXACTLY) {
				// When the width only has an upper bound but the height is exact, the width copies
				// the exact height.
				width = heightSize;
			} else {
				width = widthSize;
			}
		} else {
			// Be whatever you want
			width = desiredWidth;
		}

		// Measure Height
		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			height = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			if (widthMode == MeasureSpec.EXACTLY) {
				// Mirrors the width case, using the width that has already been measured.
				height = width;
			} else {
				height = heightSize;
			}
		} else {
			// Be whatever you want
			height = desiredHeight;
		}

		// MUST CALL THIS
		int smallest = min(width, height);
		// Both dimensions take the smaller value, so the view is always square. Width AT_MOST 400
		// with height EXACTLY 250 gives 250 by 250, and width EXACTLY 300 with height AT_MOST 500
		// gives 300 by 300.
		setMeasuredDimension(smallest, smallest);
	}

	/**
	 * Lets a parent react to the circle's new size; onSizeChanged calls it after clearing the
	 * cache.
	 */
	public interface SizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
