/*
 * Feeds the welcome pager with fragments whose classes WelcomeManager lists. The count and the
 * order are fixed for the adapter's lifetime, and each page is built by reflection from its class.
 */
package no.talrimex.faktura.ui.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import no.talrimex.faktura.bl.WelcomeManager;

/**
 * Pages of WelcomeActivity. The page list is taken once, when the adapter is created: the pages
 * set their "shown" flags as the user advances, which would otherwise shrink the list under the
 * pager.
 */
public class WelcomeFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * A raw list of classes, so the cast in getItem fails with ClassCastException for any class
     * that is not a Fragment.
     */
    private final List<Class> mFragmentClasses;

    public WelcomeFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        mFragmentClasses = WelcomeManager.getInstance().getWelcomeFragments();
    }

    /**
     * Returns a new instance of the page's fragment class on each call.
     */
    @Override
    public Fragment getItem(int position) {
        try {
            // newInstance needs a public no-argument constructor on the page class.
            // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
            // for that position yet.
            return (Fragment) mFragmentClasses.get(position).newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures become an unchecked exception that names the class at fault.
            throw new IllegalStateException("Cannot create welcome page " + mFragmentClasses.get(position), e);
        }
    }

    @Override
    public int getCount() {
        return mFragmentClasses.size();
    }
}
