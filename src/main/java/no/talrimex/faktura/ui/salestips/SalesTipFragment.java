/*
 * Shows one sales tip as a pager page. The tip and style are stored in the fragment's argument
 * bundle and read back when the view is built. A carousel tip view is then added inside the
 * inflated layout.
 */
package no.talrimex.faktura.ui.salestips;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.ui.view.salestip.CarouselTipView;

/**
 * Represents a single tip fragment in the {@link android.support.v4.view.ViewPager}
 * used in {@link SalesTipAdapter}
 */
public class SalesTipFragment extends Fragment {

    public static String ARG_TIP = "tip";
    public static String ARG_STYLE = "style";

    /**
     * The framework uses this no-argument constructor when it recreates the fragment, and the
     * saved arguments bundle is restored, so the tip and style survive recreation.
     */
    public SalesTipFragment() {}

    @SuppressLint("ValidFragment")
    public SalesTipFragment(SalesTip tip, SalesTipAdapter.STYLE style) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_TIP, tip);
        bundle.putSerializable(ARG_STYLE, style);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_salestip, container, false);
        SalesTip tip = (SalesTip) getArguments().getSerializable(ARG_TIP);
        SalesTipAdapter.STYLE style = (SalesTipAdapter.STYLE) getArguments().getSerializable(ARG_STYLE);
        CarouselTipView salesTipView = new CarouselTipView(getActivity());
        salesTipView.setTip(tip, style);
        rootView.addView(salesTipView);
        return rootView;
    }
}
