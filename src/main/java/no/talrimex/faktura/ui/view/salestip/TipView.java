/*
 * Renders one sales tip into a card whose layout each subclass supplies, and builds the action
 * taken when the tip is tapped. Each constructor inflates the subclass layout. findViews then
 * looks up the optional child views and initViews styles them, and only then is the card added as
 * the only child. setTip fills the header, texts, prices and image from a SalesTip and hides each
 * optional view that has nothing to show. It also stores a click listener that logs the click and
 * then opens an external link, a product page or a subscription comparison, depending on the tip's
 * product and action type.
 */
package no.talrimex.faktura.ui.view.salestip;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.bl.salestip.SalesTipTrackingService;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.salestip.SalesTip;
import no.talrimex.faktura.network.framework.AppUtil;
import no.talrimex.faktura.ui.products.ProductDetailsActivity;
import no.talrimex.faktura.ui.salestips.SalesTipAdapter;
import no.talrimex.faktura.ui.salestips.SubscriptionCompareActivity;

import static no.talrimex.faktura.data.salestip.SalesTip.SALES_TIP_ACTION_TYPE.CHANGE_SUBSCRIPTION;
import static no.talrimex.faktura.data.salestip.SalesTip.SALES_TIP_ACTION_TYPE.INFO;
import static no.talrimex.faktura.data.salestip.SalesTip.SALES_TIP_ACTION_TYPE.NEW_ADDON_SERVICE;
import static no.talrimex.faktura.data.salestip.SalesTip.SALES_TIP_ACTION_TYPE.NEW_CAMPAIGN_OR_BINDING;
import static no.talrimex.faktura.data.salestip.SalesTip.SALES_TIP_PRODUCT_TYPE.MOBILE_TERMINAL;

/**
 * The base class for the tip views. Contains common functionality
 */
abstract class TipView extends LinearLayout {

    protected RelativeLayout tipView;
    protected TextView stickHeader;
    protected TextView title;
    protected TextView description;
    protected TextView price;
    protected TextView priceLeft;
    protected LinearLayout priceContainer;

    /**
     * Assigned only in setTip, so it stays null until a tip has been bound; nothing in this class
     * attaches it to a view.
     */
    protected View.OnClickListener onClickListener;
    protected ImageView image;

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    public TipView(Context context) {
        super(context);
        setupLayout();
    }

    private void setupLayout() {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with this view as parent but not attached, so the root gets LinearLayout params
        // built from its XML, which setLayoutMargins relies on.
        tipView = (RelativeLayout) inflater.inflate(getLayoutResourceId(), this, false);

        findViews();
        initViews();

        addView(tipView);
    }


    /**
     * For finding the views of a tip
     */
    protected void findViews() {
        // Ids missing from a layout leave the field null; setTip checks the header, price views,
        // container and image for null but uses title and description directly, so every layout
        // must include those two.
        priceContainer = (LinearLayout) tipView.findViewById(R.id.priceContainer);
        stickHeader = (TextView) tipView.findViewById(R.id.stickHeader);
        title = (TextView) tipView.findViewById(R.id.title);
        description = (TextView) tipView.findViewById(R.id.description);
        price = (TextView) tipView.findViewById(R.id.price);
        priceLeft = (TextView) tipView.findViewById(R.id.priceLeft);
        image = (ImageView) tipView.findViewById(R.id.image);
    }

    /**
     * For initializing the views
     */
    protected void initViews() {
        // priceLeft holds the list price before discount, drawn struck through next to the current
        // price.
        if (priceLeft != null) {
            priceLeft.setPaintFlags(priceLeft.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * The cast holds because the root carries LinearLayout params, which extend
     * MarginLayoutParams; the same pixel value goes on all four sides, and both views re-lay out
     * so it takes effect.
     */
    protected void setLayoutMargins(int marginInPixel) {
        ((ViewGroup.MarginLayoutParams) tipView.getLayoutParams()).setMargins(marginInPixel, marginInPixel,
                marginInPixel, marginInPixel);
        tipView.requestLayout();
        requestLayout();
    }

    public void setTip(final SalesTip tip, SalesTipAdapter.STYLE style) {
        //If there's a value, show it
        if (stickHeader != null) {
            // The header shows the contact found for the subscription's end-user number, or the
            // formatted number when no contact matches.
            if (tip.subscription != null && tip.subscription.name != null) {
                stickHeader.setVisibility(VISIBLE);
                SubscriptionContact contact = ContactManager.getInstance().getContactByPhoneNumber(tip
                        .subscription.endUserId);
                if (contact != null) {
                    stickHeader.setText(contact.getName());
                } else {
                    String formattedNumber = ContactUtils.getFormattedPhoneNumber(tip.subscription.endUserId);
                    stickHeader.setText(formattedNumber);
                }
            } else {
                // The header is hidden here and shown again when a later tip has a name.
                stickHeader.setVisibility(GONE); // Do not show header if no name
            }
        }

        // Missing texts are set to "" rather than skipped, so text from a previously bound tip
        // never lingers when the view is reused.
        if (tip.teaserHeader != null && tip.teaserHeader.length() > 0) {
            title.setText(tip.teaserHeader);
        } else {
            title.setText("");
        }

        if (tip.teaserBody != null && tip.teaserBody.length() > 0) {
            description.setIncludeFontPadding(false);
            description.setText(tip.teaserBody);
        } else {
            description.setText("");
        }

        // Cleared first so a reused view starts empty; it becomes visible only if a branch below
        // wrote a price.
        if (price != null) {
            price.setText("");
            if (tip.salesTipProductInformation != null) {
                // Phones show the initial price with the fraction cut off by the int cast, e.g.
                // 1999.9 gives "1999,-". The four listed action types prefer a non-zero monthly
                // price and fall back to a non-zero initial one, e.g. monthly 0 and initial 1500
                // gives "1500,-". Any other action type leaves the price empty and hidden.
                if (tip.salesTipProductType == MOBILE_TERMINAL) {
                    //If its a mobile, show rounded price
                    price.setText((int) tip.salesTipProductInformation.initialPrice.amount + ",-");
                } else if (tip.salesTipActionType == CHANGE_SUBSCRIPTION ||
                        tip.salesTipActionType == NEW_ADDON_SERVICE ||
                        tip.salesTipActionType == INFO ||
                        tip.salesTipActionType == NEW_CAMPAIGN_OR_BINDING) {
                    if (tip.salesTipProductInformation != null) {
                        if (tip.salesTipProductInformation.monthlyPrice != null && tip.salesTipProductInformation.monthlyPrice.amount != 0) {
                            price.setText((int) tip.salesTipProductInformation.monthlyPrice.amount + ",-");
                        } else if (tip.salesTipProductInformation.initialPrice != null && tip.salesTipProductInformation.initialPrice.amount != 0) {
                            price.setText((int) tip.salesTipProductInformation.initialPrice.amount + ",-");
                        }
                    }
                }
            }
            //When theres no value, we shouldn't have padding on the container object
            price.setVisibility(TextUtils.isEmpty(price.getText()) ? GONE : VISIBLE);
        }

        // The struck-through list price appears only for discounted prices. For phones it needs a
        // discounted initial price, and for unlisted action types a non-zero discounted initial
        // price. For the four listed types it needs a non-zero monthly price and uses the monthly
        // list amount if that is discounted, otherwise the initial one.
        if (priceLeft != null) {
            priceLeft.setText("");
            if (tip.salesTipProductInformation != null) {
                if (tip.salesTipProductType == MOBILE_TERMINAL) {
                    if (tip.salesTipProductInformation.initialPrice.discounted) {
                        priceLeft.setText(tip.salesTipProductInformation.initialPrice.discountedListAmount + ",-");
                    }
                } else if (tip.salesTipActionType != CHANGE_SUBSCRIPTION &&
                        tip.salesTipActionType != NEW_ADDON_SERVICE &&
                        tip.salesTipActionType != INFO &&
                        tip.salesTipActionType != NEW_CAMPAIGN_OR_BINDING) {
                    if (tip.salesTipProductInformation.initialPrice.amount != 0 && tip.salesTipProductInformation.initialPrice.discounted)
                        priceLeft.setText(tip.salesTipProductInformation.initialPrice.discountedListAmount + ",-");
                } else {
                    if (tip.salesTipProductInformation.monthlyPrice != null && tip.salesTipProductInformation.monthlyPrice.amount != 0) {
                        if (tip.salesTipProductInformation.monthlyPrice.discounted) {
                            priceLeft.setText(tip.salesTipProductInformation.monthlyPrice.discountedListAmount + ",-");
                        } else if (tip.salesTipProductInformation.initialPrice != null
                                && tip.salesTipProductInformation.initialPrice.amount != 0
                                && tip.salesTipProductInformation.initialPrice.discounted) {
                            priceLeft.setText(tip.salesTipProductInformation.initialPrice.discountedListAmount + ",-");
                        }
                    }
                }
            }
            priceLeft.setVisibility(TextUtils.isEmpty(priceLeft.getText()) ? GONE : VISIBLE);
        }

        // The container is hidden only when both price views are gone; it is left as it is if the
        // layout lacks any of the three.
        if (priceContainer != null && price != null && priceLeft != null) { //When theres no value, we shouldn't have padding on the container object
            priceContainer.setVisibility((price.getVisibility() == VISIBLE || priceLeft.getVisibility() == VISIBLE) ?
                    VISIBLE : GONE);
        }

        if (image != null) {
            // A missing or empty URL hides the image; otherwise the shared image loader is given
            // the URL to show in it.
            if (tip.imageURL != null && tip.imageURL.length() > 0) {
                image.setVisibility(VISIBLE);

                ImageLoader.getInstance().displayImage(tip.imageURL, image);
            } else {
                image.setVisibility(GONE);
            }
        }


        // The listener captures this tip, so each setTip call replaces the previous tip's action.
        this.onClickListener = new OnClickListener() {
            public void onClick(View arg0) {

                // Logged before navigating, so the click is tracked even when no screen opens.
                SalesTipTrackingService.startTipTracking(getContext(), tip, SalesTipTrackingService.TrackType.CLICKED);

                switch (tip.salesTipProductType) {
                    case MOBILE_TERMINAL:
                        try {
                            // NEW_TASK is set because the view's context need not be an Activity;
                            // if no app can handle the link, a generic error dialog is shown.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(tip.externalLink));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppUtil.showAlertDialog(getContext(), getContext().getString(R.string.common_unknown_error), null);
                        }
                        break;
                    default:
                        // Add-on tips open the details of the first add-on product, so they must
                        // carry at least one. Other tips open the comparison only when both
                        // current and suggested product information exist; otherwise the click
                        // only tracks.
                        if (tip.salesTipActionType.equals(SalesTip.SALES_TIP_ACTION_TYPE.NEW_ADDON_SERVICE)) {
                            ProductDetailsActivity.startProductDetailsActivity(getContext(), tip.salesTipProductInformation.addonProducts.get(0).productId, tip);
                        } else {
                            if (tip.currentProductInformation != null && tip.salesTipProductInformation != null) {
                                SubscriptionCompareActivity.startSubscriptionCompareActivity(getContext(), tip);
                            }
                        }
                        break;
                }

            }
        };

    }

    /**
     * Called from the constructors before subclass fields are initialised, so the returned id must
     * not depend on subclass instance state.
     */
    protected abstract int getLayoutResourceId();
}
