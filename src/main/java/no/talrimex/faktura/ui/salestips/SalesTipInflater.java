package no.talrimex.faktura.ui.salestips;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.ui.component.viewpagerindicator.CirclePageIndicator;
import no.talrimex.faktura.ui.view.salestip.ListItemTipView;

/**
 * Class that contains various inflation functions for creating different view types
 * related to sales tips
 */
public class SalesTipInflater {

    /**
     * Returns an inflated invoice layout containing a {@link ListItemTipView} with the given salestip
     */
    public static View inflateInvoiceLayout(Context context, SalesTip salesTip) {
        // Invoice tips always use the WHITE style.
        LinearLayout rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tip_invoice_layout, null);
        ListItemTipView tipView = new ListItemTipView(context);
        tipView.setTip(salesTip, SalesTipAdapter.STYLE.WHITE);
        rootView.addView(tipView);
        return rootView;
    }

    /**
     * Constructs an inflates carousel containing all the given salestips with a {@link SalesTipAdapter.STYLE#WHITE} style
     */
    public static View inflateCarouselForSubscription(Context context, FragmentManager fragmentManager, List<SalesTip> salesTips) {

        LinearLayout rootView;
        // No tips gives an empty layout, so callers always get a view to add.
        if(salesTips.size() == 0){
            rootView = new LinearLayout(TelenorApplication.getContext());
        } else {
            rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tip_pager_layout, null);
            ViewPager mPager = (ViewPager) rootView.findViewById(R.id.pager);
            mPager.setAdapter(new SalesTipAdapter(fragmentManager, salesTips, SalesTipAdapter.STYLE.WHITE));

            //Indicator setup
            final CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.pageIndicator);
            // One tip needs no page indicator, so it is hidden.
            if (salesTips.size() == 1) {
                indicator.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(mPager);
                // Both fill and stroke use the same colour, so the indicator dots look uniform.
                int color = context.getResources().getColor(R.color.pending_blue_color);
                indicator.setFillColor(color);
                indicator.setStrokeColor(color);
                indicator.setViewPager(mPager);
            }
        }

        return rootView;
    }

    /**
     * Constructs an inflates carousel containing all the given salestips as well as their
     * corresponding indicators using a {@link SalesTipAdapter.STYLE#TRANSPARENT} style
     *
     * If the given list of {@link SalesTip} only contains 1 item, then the bottom divider and indicator
     * will be removed.
     */
    public static View inflateCarousel(Context context, FragmentManager fragmentManager, List<SalesTip> salesTips) {
        LinearLayout rootView;
        if(salesTips.size() == 0){
            // No tips gives an empty layout rather than an empty pager.
            rootView = new LinearLayout(TelenorApplication.getContext());
        } else {
            rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tip_pager_layout, null);
            View mBottomDivider = rootView.findViewById(R.id.divider_bottom);
            View mTopDivider = rootView.findViewById(R.id.divider_top);
            // Unlike the subscription carousel, this variant shows both dividers by default.
            mBottomDivider.setVisibility(View.VISIBLE);
            mTopDivider.setVisibility(View.VISIBLE);
            ViewPager mPager = (ViewPager) rootView.findViewById(R.id.pager);
            mPager.setAdapter(new SalesTipAdapter(fragmentManager, salesTips, SalesTipAdapter.STYLE.TRANSPARENT));

            //Indicator setup
            final CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.pageIndicator);
            // With one tip the indicator and bottom divider are hidden; the top divider remains.
            if (salesTips.size() == 1) {
                indicator.setVisibility(View.GONE);
                mBottomDivider.setVisibility(View.GONE);
            } else {
                indicator.setViewPager(mPager);

            }
        }

        return rootView;
    }


}
