/*
 * Draws one outlined dot per page of a bound ViewPager and a filled dot that slides with the
 * scroll offset. mViewPager supplies the page count and receives page changes. mListenedPager is
 * the pager this view is registered on, and listenTo keeps exactly one such registration. Page
 * events update mCurrentPage and mPageOffset, redraw, and pass on to the outside listener. The
 * measured size follows from the page count, radius and stroke width.
 */
package no.talrimex.faktura.ui.component.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import no.talrimex.faktura.ui.UiHelper;

/**
 * A row of dots, one per page of a {@link ViewPager}, with the current page filled. The indicator
 * is the pager's page change listener and forwards every event to the listener set with
 * {@link #setOnPageChangeListener(ViewPager.OnPageChangeListener)}.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private static final float RADIUS_IN_DP = 4f;
	private static final float STROKE_WIDTH_IN_DP = 1f;

	/**
	 * Both paints start white; the filled dot is drawn last, over the outlines.
	 */
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Whole pixels, because dpToPixel rounds.
	 */
	private final float mRadius;

	/**
	 * Bound pager that drives drawing; while it is null, nothing is drawn and the width is only
	 * paddings and strokes.
	 */
	private ViewPager mViewPager;
	/**
	 * Pager this view is registered on; it can differ from mViewPager when it was found by
	 * findNearbyPager.
	 */
	private ViewPager mListenedPager;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * The filled dot sits at mCurrentPage + mPageOffset dot spacings; page 1 with offset 0.25
	 * places it a quarter of the way from the second dot to the third.
	 */
	private int mCurrentPage;
	private float mPageOffset;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mRadius = UiHelper.dpToPixel(context, RADIUS_IN_DP);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(Color.WHITE);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(UiHelper.dpToPixel(context, STROKE_WIDTH_IN_DP));
		mStrokePaint.setColor(Color.WHITE);
	}

	public void setFillColor(int fillColor) {
		mFillPaint.setColor(fillColor);
		invalidate();
	}

	public void setStrokeColor(int strokeColor) {
		mStrokePaint.setColor(strokeColor);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again changes nothing and keeps the drawn position.
		if (mViewPager == view) {
			return;
		}
		mViewPager = view;
		listenTo(view);
		// Takes the pager's page so the dot matches it from the first draw; requestLayout follows
		// because the page count may change the width.
		mCurrentPage = view.getCurrentItem();
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (mViewPager != null) {
			// With no pager bound, only the drawn dot moves; a later setViewPager replaces the
			// page with the pager's current one.
			mViewPager.setCurrentItem(item);
		}
		mCurrentPage = item;
		invalidate();
	}

	/**
	 * When no pager has been bound (a single page hides the indicator and leaves it unbound), the
	 * indicator still listens to the pager laid out next to it, so the listener gets the events.
	 */
	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
		// Once registered on a pager, only the listener is swapped and no search runs.
		if (mListenedPager == null) {
			// Before the view has a parent the search finds nothing; listenTo(null) then leaves
			// the view unregistered.
			listenTo(findNearbyPager());
		}
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page on the left of the scroll and positionOffset the fraction toward
		// the next, so the dot moves smoothly between dots.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		// Reset so the dot rests exactly on the selected page.
		mPageOffset = 0;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	private void listenTo(ViewPager pager) {
		// A second addOnPageChangeListener on the same pager would deliver every event twice.
		if (mListenedPager == pager) {
			return;
		}
		if (mListenedPager != null) {
			// The old pager is released first, so only one pager ever drives this view.
			mListenedPager.removeOnPageChangeListener(this);
		}
		mListenedPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(this);
		}
	}

	private ViewPager findNearbyPager() {
		// Walks up the ancestors and searches each one's subtree, so the closest enclosing group
		// that contains a pager wins.
		ViewParent parent = getParent();
		while (parent instanceof ViewGroup) {
			ViewPager pager = findPager((ViewGroup) parent);
			if (pager != null) {
				return pager;
			}
			parent = parent.getParent();
		}
		return null;
	}

	private static ViewPager findPager(ViewGroup group) {
		// Depth-first in child order; the first match is returned and a ViewPager is not searched
		// inside.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewPager) {
				return (ViewPager) child;
			}
			if (child instanceof ViewGroup) {
				ViewPager pager = findPager((ViewGroup) child);
				if (pager != null) {
					return pager;
				}
			}
		}
		return null;
	}

	private int getPageCount() {
		// No pager or no adapter counts as zero pages, which draws nothing.
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}

		// Centres are three radii apart, one diameter plus a one-radius gap. With r = 8 and 4
		// pages, the centres span 72 px; in 200 px of content, the first centre is at 64 and the
		// rest follow at 88, 112 and 136.
		float spacing = mRadius * 3;
		float totalWidth = (count - 1) * spacing;
		// left is the centre of the first dot, not an edge, which centres the whole row in the
		// padded area.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, centerY, mRadius, mStrokePaint);
		}
		// Uses the same spacing as the outlines, so offset 0 places the filled dot exactly on one
		// of them.
		float fillX = left + (mCurrentPage + mPageOffset) * spacing;
		canvas.drawCircle(fillX, centerY, mRadius, mFillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		float stroke = mStrokePaint.getStrokeWidth();
		// Two radii per dot, one radius per gap and a stroke on each side. With r = 8, a stroke of
		// 2 and 4 pages: 64 + 24 + 4 = 92 px plus padding.
		int wantedWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
				+ Math.max(0, count - 1) * mRadius + stroke * 2);
		int wantedHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + stroke * 2);
		// resolveSize clamps the wanted size to the parent's measure spec.
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}
}
