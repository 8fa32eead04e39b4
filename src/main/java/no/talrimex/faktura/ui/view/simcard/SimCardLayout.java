/*
 * Builds a grid of SIM card views from a list of cards. build creates a vertical container of
 * horizontal rows and adds one SimCardView per card, with thin lines between cards and between
 * rows. The setters only store values, so they must be called before build, and the brand and
 * click listener go to every card view. needNewRow decides where rows break: it caps rows at three
 * cards, and when the count would leave a single card over, it ends the second-to-last row early
 * so the last two rows hold two cards each.
 */
package no.talrimex.faktura.ui.view.simcard;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.ui.UiHelper;

public class SimCardLayout {


    public static class Builder {

        private Context mContext;
        private List<SimCard> mSimCards;
        private SimCardView.OnSimCardViewClickListener mOnSimCardViewClickListener;
        private String mBrand;
        /**
         * Fixed at three; no setter changes it.
         */
        private int mMaxColumns = 3;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Sets the sim cards to be shown in this view
         */
        public Builder setSimCards(List<SimCard> simCards) {
            this.mSimCards = simCards;
            return this;
        }

        /**
         * Sets a callback for clicking on a sim card
         */
        public Builder setOnSimcardClickListener(SimCardView.OnSimCardViewClickListener onSimCardViewClickListener) {
            this.mOnSimCardViewClickListener = onSimCardViewClickListener;
            return this;
        }

        /**
         * Sets the brand of a Telenor user.
         */
        public Builder setBrand(String brand) {
            this.mBrand = brand;
            return this;
        }

        /**
         * Builds the sim card view.
         */
        public View build() {
            // An empty list yields null rather than an empty container, so callers must handle a
            // null view; the list itself must have been set.
            if (mSimCards.size() == 0) {
                return null;
            }
            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);

            // Make em rows!
            LinearLayout row = newRow();
            root.addView(row);

            // After each card, either a separator is added inside the row, or at a row break a
            // full-width line and a fresh row are added to the root.
            for (int i = 0; i < mSimCards.size(); i++) {

                SimCardView child = newSimCardView(mSimCards.get(i), mBrand);
                row.addView(child);

                if (needNewRow(i, mSimCards.size())) {

                    View separator = newVerticalSeparator();
                    root.addView(separator);

                    row = newRow();
                    root.addView(row);
                } else {

                    View horizontalSeparator = newHorizontalSeparator();
                    row.addView(horizontalSeparator);
                }
            }

            return root;
        }

        private View newHorizontalSeparator() {
            View separator = new View(mContext);
            // Half a dp wide and as tall as the row; newVerticalSeparator is the same line turned
            // to span the full width between rows.
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    UiHelper.dpToPixel(mContext, 0.5f), ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(params);
            separator.setBackgroundColor(mContext.getResources().getColor(R.color.inland_separator_color));
            return separator;
        }

        private View newVerticalSeparator() {
            View separator = new View(mContext);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dpToPixel(mContext, 0.5f));
            separator.setLayoutParams(params);
            separator.setBackgroundColor(mContext.getResources().getColor(R.color.inland_separator_color));
            return separator;
        }

        private SimCardView newSimCardView(SimCard simCard, String brand) {
            SimCardView child = new SimCardView(mContext);
            child.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.margin_xlarge), 0,
                    mContext.getResources().getDimensionPixelSize(R.dimen.margin_medium));
            // A null entry still yields a padded, weighted cell, keeping the columns aligned.
            if (simCard != null) {
                child.setSimCard(simCard, brand);
            }
            // Zero width with weight 1 shares the row's width equally, so three cards each get
            // about a third, less the separators.
            LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
            child.setLayoutParams(cardLayoutParams);
            child.setOnSimCardClickListener(mOnSimCardViewClickListener);
            return child;
        }

        /**
         * Returns whether a row ends after the card at index. With count 7, 7 % 3 is 1, so breaks
         * fall after the 3rd and 5th cards, giving rows of 3, 2 and 2. With count 6, a break falls
         * after every 3rd card.
         */
        private boolean needNewRow(int index, int count) {
            index++; // Counting from 0
            // Should add an empty sim
            boolean addExtraEntry = count % mMaxColumns == 1;
            // Breaking after card count-2 (counted from 1) and allowing no later break turns a
            // lone last card into a last pair; with count 4 this gives two rows of two, and with
            // count 1 a single row.
            if (addExtraEntry) {
                if (count - 2 == index) {
                    return true;
                } else if (count - 2 < index) {
                    return false;
                } else {
                    return index % mMaxColumns == 0;
                }
            }

            return index % mMaxColumns == 0;
        }

        private LinearLayout newRow() {
            LinearLayout row = new LinearLayout(mContext);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(rowLayoutParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_HORIZONTAL);
            return row;
        }
    }


}
