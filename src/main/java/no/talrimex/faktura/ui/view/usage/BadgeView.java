/*
 * Shows a small vertical badge with an image, a value text and a unit text. The public constants
 * group drawable and colour resource ids by state (normal, abroad, highlighted), and callers pass
 * them to the setters to restyle the badge. init applies the normal look as a default. The value
 * and unit setters collapse their text view when given empty text, so a badge can show only its
 * image. IMAGE_RABBIT_NORMAL and IMAGE_RABBIT_ABROAD point at the same drawable, as do
 * IMAGE_DATA_NORMAL and IMAGE_DATA_ABROAD, so choosing between them changes nothing on screen.
 */
package no.talrimex.faktura.ui.view.usage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.talrimex.faktura.R;

public class BadgeView extends LinearLayout {
	
	public static final int BACKGROUND_NORMAL = R.drawable.view_badge_background_normal; 
	public static final int BACKGROUND_NORMAL_HIGHLIGHT = R.drawable.view_badge_background_normal_hightlight; 
	public static final int BACKGROUND_ABROAD = R.drawable.view_badge_background_abroad; 
	public static final int BACKGROUND_ABROAD_HIGHLIGHT = R.drawable.view_badge_background_abroad_hightlight; 
	
	public static final int TEXT_COLOR_NORMAL = R.color.usage_component_primary;
	public static final int TEXT_COLOR_NORMAL_HIGHLIGHT = R.color.white;
	public static final int TEXT_COLOR_ABROAD = R.color.usage_component_abroad_primary;
	public static final int TEXT_COLOR_ABROAD_HIGHLIGHT = R.color.white;
	
	public static final int IMAGE_RABBIT_NORMAL = R.drawable.view_badge_image_rabbit; 
	public static final int IMAGE_RABBIT_ABROAD = R.drawable.view_badge_image_rabbit; 
	public static final int IMAGE_TURTLE_HIGHTLIGHT = R.drawable.view_badge_image_turtle_highlight; 
	public static final int IMAGE_DATA_NORMAL = R.drawable.view_badge_image_data; 
	public static final int IMAGE_DATA_ABROAD = R.drawable.view_badge_image_data; 
	
	private ImageView mImageView;
	private TextView mUnitTextView;
	private TextView mValueTextView;
	
	public BadgeView(Context context) {
		super(context);
		init();
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The background is set before the padding because applying a background drawable can replace
	 * the view's padding with the drawable's own padding. Inflation must come before findViews,
	 * and findViews before the colour and image setters, since those setters use the found child
	 * views. Dimensions are cast to int, so fractional pixels are truncated.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.view_badge_background_normal);
		setPadding((int) getResources().getDimension(R.dimen.margin_xxsmall));
		setMinimumHeight((int) getResources().getDimension(R.dimen.badge_view_min_height));
		inflate();
		findViews();
		setTextColorResource(R.color.usage_component_primary);
		setImageResource(R.drawable.view_badge_image_rabbit);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Applies one padding value to all four sides. Callers reapply it after changing the
	 * background so the drawable's padding does not win.
	 */
	public void setPadding(int padding) {
		setPadding(padding, padding, padding, padding);
	}

	private void inflate() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_badge, this, true);
	}
	
	private void findViews() {
		mValueTextView = (TextView) findViewById(R.id.badge_value);
		mUnitTextView = (TextView) findViewById(R.id.badge_unit);
		mImageView = (ImageView) findViewById(R.id.badge_image);
	}
	
	/**
	 * The id is resolved to a colour once per call, and the same colour is applied to both the
	 * value and the unit text.
	 */
	public void setTextColorResource(int resourceId) {
		mValueTextView.setTextColor(getResources().getColor(resourceId));
		mUnitTextView.setTextColor(getResources().getColor(resourceId));
	}
	
	public void setImageResource(int resourceId) {
		mImageView.setImageResource(resourceId);
	}
	
	/**
	 * TextUtils.isEmpty is true for both null and "", so either hides the view with GONE and frees
	 * its space. Any other text makes it VISIBLE again.
	 */
	public void setValueText(String value) {
		mValueTextView.setText(value);
		mValueTextView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
	}
	
	public void setUnitText(String value) {
		mUnitTextView.setText(value);
		mUnitTextView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
	}
}
