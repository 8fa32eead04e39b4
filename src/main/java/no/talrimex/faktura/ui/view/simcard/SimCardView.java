/*
 * Shows one SIM card as a clickable cell with an icon, a name line and an info line from a fixed
 * layout. setSimCard stores the card and brand and fills the three views through the helper. A
 * barred card shows a blocked message instead of its model. The click listener later reports
 * whichever card was stored last.
 */
package no.talrimex.faktura.ui.view.simcard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.data.mobilesubscription.SimCard;
import no.talrimex.faktura.ui.simcard.SimCardUIHelper;

public class SimCardView extends RelativeLayout {

    private ImageView mIcon;
    private TextView mNameView;
    private TextView mInfoView;

    private String mBrand;
    private SimCard mSimCard;

    public interface OnSimCardViewClickListener {
        public void onSimCardViewClick(SimCard simCard);
    }



    public SimCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
    }

    public SimCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public SimCardView(Context context) {
        super(context);
        inflateLayout();
    }

    public void inflateLayout() {
        // Attached directly, so the ids are found on this view itself; the selector background
        // gives pressed feedback.
        LayoutInflater.from(getContext()).inflate(R.layout.view_simcard, this, true);
        this.mIcon = (ImageView) findViewById(R.id.sim_icon);
        this.mNameView = (TextView) findViewById(R.id.name_view);
        this.mInfoView = (TextView) findViewById(R.id.info_view);
        setBackgroundResource(R.drawable.selector_list_item);
        setGravity(Gravity.CENTER);
    }

    public void setSimCard(SimCard simCard, String brand) {
        mSimCard = simCard;
        mBrand = brand;
        setName(SimCardUIHelper.getType(getContext(), simCard));
        setIcon(SimCardUIHelper.getIcon(getContext(), simCard, mBrand));

        // A card without barring status counts as not barred and shows its model.
        if (simCard != null && simCard.barringStatus != null && simCard.barringStatus.barred) {
            setInfo(getContext().getString(R.string.simcards_blocked));
        } else {
            setInfo(SimCardUIHelper.getModel(getContext(), simCard));
        }
    }

    public void setName(String value) {
        mNameView.setText(value);
        // Empty or null text hides the line instead of leaving a blank gap.
        mNameView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    public void setInfo(String value) {
        mInfoView.setText(value);
        mInfoView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        this.mIcon.setImageDrawable(drawable);
    }

    public void setOnSimCardClickListener(final OnSimCardViewClickListener simCardClickListener) {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is read at click time, so it is the last one setSimCard stored, or null
                // if none was set; setting a listener makes the view clickable even when the
                // callback is null.
                if (simCardClickListener != null) {
                    simCardClickListener.onSimCardViewClick(mSimCard);
                }
            }
        });
    }
}
