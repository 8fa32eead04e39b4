/*
 * Supplies a pager with one page per sales tip, but no more than ten pages. Each page is a new
 * fragment built from the tip at that position, using the single style given to the adapter.
 */
package no.talrimex.faktura.ui.salestips;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.salestip.SalesTip;

public class SalesTipAdapter extends FragmentStatePagerAdapter {

    public static enum STYLE {WHITE, TRANSPARENT}

    private static final int TIP_DISPLAY_LIMIT = 10;
    public List<SalesTip> mTips = new ArrayList<SalesTip>();
    private STYLE mStyle;

    public SalesTipAdapter(FragmentManager fm, List<SalesTip> tips, STYLE style) {
        super(fm);
        mTips = tips;
        mStyle = style;
    }

    @Override
    public int getCount() {
        // Caps the page count, so with 15 tips only positions 0 to 9 are ever requested from
        // getItem.
        return mTips.size() <= TIP_DISPLAY_LIMIT ? mTips.size() : TIP_DISPLAY_LIMIT;
    }

    @Override
    public Fragment getItem(int position) {
        return new SalesTipFragment(mTips.get(position), mStyle);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "Page " + position;
    }


}
