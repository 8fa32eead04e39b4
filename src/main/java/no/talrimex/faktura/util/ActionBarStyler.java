/*
 * Applies the app's action bar fonts to titles in two ways. setCustomTitle swaps in a custom title
 * layout on the bar itself, while getActionbarStyledTitle returns a spannable string that the
 * caller sets as the title. Both take their typefaces from the FontManager singleton.
 */
package no.talrimex.faktura.util;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.ui.view.CustomTypeFaceSpan;

/**
 * Util class for styling action bar titles.
 *
 */
public class ActionBarStyler {

    /**
     * Inflates R.layout.actionbar_main_screen_title as the bar's custom view, then finds its
     * actionbar_title TextView. setDisplayShowCustomEnabled(true) must be set for that view to be
     * shown at all.
     */
    public static void setCustomTitle(ActionBar actionBar, String title) {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_main_screen_title);
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        titleTextView.setText(title);
        titleTextView.setTypeface(FontManager.getInstance().getActionBarTypeFaceForMainScreen());
    }

    /**
     * Defaults the text color to R.color.white.
     */
    public static SpannableString getActionbarStyledTitle(Context context, String title) {
        return getActionbarStyledTitle(context, title, R.color.white);
    }

    /**
     * The color argument is a color resource id, not a color value; it is resolved through the
     * context's resources.
     */
    public static SpannableString getActionbarStyledTitle(Context context, String title, int color) {
        SpannableString spannableTitle = new SpannableString(title);
        // Both spans cover the whole title, from 0 to title.length(). An empty title gets
        // zero-length spans.
        spannableTitle.setSpan(new CustomTypeFaceSpan(FontManager.getInstance().getActionBarTypeFace()), 0, title
                .length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableTitle.setSpan(new ForegroundColorSpan(context.getResources().getColor(color)), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableTitle;
    }
    
 
}
