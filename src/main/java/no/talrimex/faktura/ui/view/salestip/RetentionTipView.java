/*
 * Retention variant of the tip view: full width, content height, margins on the sides and bottom
 * only, and the whole card clickable for tips whose action type is not INFO.
 */
package no.talrimex.faktura.ui.view.salestip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;

/**
 * Implementation of {@link TipView} for retention tips
 */
public class RetentionTipView extends TipView {

  public RetentionTipView(Context context) {
    super(context);
  }

  public RetentionTipView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RetentionTipView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getLayoutResourceId() {
    return R.layout.view_tip_retention;
  }

  @Override
  protected void setLayoutMargins(int horizontalMargin) {
    ((ViewGroup.MarginLayoutParams) tipView.getLayoutParams()).setMargins(horizontalMargin, 0, horizontalMargin, horizontalMargin);
    // Both tipView and this view request layout so that the changed margins are applied.
    tipView.requestLayout();
    requestLayout();
  }

  @Override
  public void setTip(SalesTip tip, SalesTipAdapter.STYLE style) {
    super.setTip(tip, style);
    // New params start with zero margins, so setLayoutMargins must come after this line or the
    // margins would be lost.
    tipView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    setLayoutMargins(getResources().getDimensionPixelSize(R.dimen.tip_view_retention_margin));

    if (tip.salesTipActionType != SalesTip.SALES_TIP_ACTION_TYPE.INFO) {
      tipView.setOnClickListener(onClickListener);
    } else {
      tipView.setOnClickListener(null);
    }

    // Replaces the description's params with full width and content height, dropping whatever the
    // layout gave it.
    description.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    requestLayout();
  }
}
