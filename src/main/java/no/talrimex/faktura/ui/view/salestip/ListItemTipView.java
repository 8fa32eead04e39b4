/*
 * List-row variant of the tip view with no margins. For tips whose action type is not INFO, the
 * whole row acts as the click target; INFO rows are not clickable.
 */
package no.talrimex.faktura.ui.view.salestip;

import android.content.Context;
import android.util.AttributeSet;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;

/**
 * Implementation of {@link TipView} for list entries without button
 */
public class ListItemTipView extends TipView {

  public ListItemTipView(Context context) {
    super(context);
  }

  public ListItemTipView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListItemTipView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getLayoutResourceId() {
    return R.layout.view_tip_list_item;
  }

  @Override
  public void setTip(SalesTip tip, SalesTipAdapter.STYLE style) {
    super.setTip(tip, style);
    // List rows sit flush, with zero margin on every side this call sets.
    setLayoutMargins(0);
    if (tip.salesTipActionType != SalesTip.SALES_TIP_ACTION_TYPE.INFO){
      tipView.setOnClickListener(onClickListener);
    } else {
      tipView.setOnClickListener(null);
      // Setting a listener, even a null one, marks a view clickable, so clickable is cleared here
      // to keep INFO rows from reacting to presses.
      tipView.setClickable(false);
    }
  }
}
