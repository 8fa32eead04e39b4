/*
 * Carousel variant of the tip view. It uses its own layout and adds an order button. After the
 * base setTip has run, it fixes the tip's height, can recolor the tip for the transparent style,
 * and shows the button for actionable tips. It also registers a layout listener that, once the
 * description has been measured, limits it to the lines that fit.
 */
package no.talrimex.faktura.ui.view.salestip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;

/**
 * Implementation of {@link TipView} which can be presented in the carousel
 * Including an order button
 */
public class CarouselTipView extends TipView {

  /**
   * Looked up in findViews and shown only for tips whose action type is not INFO.
   */
  protected Button orderButton;

  public CarouselTipView(Context context) {
    super(context);
  }

  public CarouselTipView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CarouselTipView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getLayoutResourceId() {
    return R.layout.view_tip_carousel;
  }

  @Override
  protected void findViews() {
    super.findViews();
    // Searched inside tipView after the base lookups, so tipView must already be set by the base
    // findViews.
    orderButton = (Button) tipView.findViewById(R.id.orderButton);
  }

  @Override
  public void setTip(SalesTip tip, SalesTipAdapter.STYLE style) {
    super.setTip(tip, style);
    // The height is the default tip height minus the margin on both sides; for example, 200 px
    // with an 8 px margin gives 184 px.
    int viewHeight = (int) getResources().getDimension(R.dimen.tip_view_default_height) - (getResources().getDimensionPixelSize(R.dimen.tip_view_default_margin) * 2);
    tipView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewHeight));
    // Only the transparent style recolors text and the button; other styles keep the colors from
    // the layout.
    if (style == SalesTipAdapter.STYLE.TRANSPARENT) {
      tipView.setBackgroundColor(getResources().getColor(R.color.transparent));
      description.setTextColor(getResources().getColor(R.color.white));
      title.setTextColor(getResources().getColor(R.color.white));
      price.setTextColor(getResources().getColor(R.color.white));
      priceLeft.setTextColor(getResources().getColor(R.color.white));
      stickHeader.setTextColor(getResources().getColor(R.color.text_dark));
      orderButton.setBackgroundResource(R.drawable.selector_button_type_transparent);
    }
    setLayoutMargins(getResources().getDimensionPixelSize(R.dimen.tip_view_default_margin));

    // Any action type other than INFO shows the order button, which uses the same click listener
    // as the tip.
    if (tip.salesTipActionType != SalesTip.SALES_TIP_ACTION_TYPE.INFO) {
      orderButton.setVisibility(VISIBLE);
    } else {
      orderButton.setVisibility(GONE);
    }

    orderButton.setOnClickListener(onClickListener);

    //once laid out, limit the description to the number of lines that fit its height
    final ViewTreeObserver observer = getViewTreeObserver();
    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      // -1 marks that the line limit has not been computed yet.
      private int maxLines = -1;

      @Override
      public void onGlobalLayout() {
        // Runs on every layout pass but computes only once. It waits until the description has a
        // height and a line height, which also keeps the division below from dividing by zero.
        if (maxLines < 0
            && CarouselTipView.this.description.getHeight() > 0
            && CarouselTipView.this.description.getLineHeight() > 0) {
          int layoutHeight = CarouselTipView.this.description.getHeight();
          int lineHeight = CarouselTipView.this.description.getLineHeight();
          // Integer division drops a partial line: a height of 100 px with 24 px lines gives 4.
          maxLines = layoutHeight / lineHeight;
          CarouselTipView.this.description.setMaxLines(maxLines);
        }
      }
    });

  }
}
