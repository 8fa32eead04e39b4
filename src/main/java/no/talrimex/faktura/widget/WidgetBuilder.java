/*
 * Collects a layout mode, texts, an optional usage view and click intents through chained setters,
 * and turns them into RemoteViews for widget_skeleton when build() is called. Each visible part is
 * drawn as a bitmap: the title, the content, the button and the private and business usage
 * buttons. Each part is inflated as an ordinary View, filled with the stored values, measured to
 * fixed dimension resources, drawn into a bitmap and put on an ImageView. Setters only store
 * values and nothing is read until build(), so setters can be called in any order. build() does
 * not change the builder's fields.
 */
package no.talrimex.faktura.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.operation.mobileusage.UnbilledOperation_v2;
import no.talrimex.faktura.util.FontManager;

public class WidgetBuilder {
    private Context mContext;

    /**
     * Defaults to PROGRESS_BAR, so a builder with no layout set shows only the spinner, and
     * buildLayout draws no content bitmap.
     */
    private LAYOUT mLayout = LAYOUT.PROGRESS_BAR;
    private String mTitle;
    private String mSubtitle;
    private String mPrice;
    private String mMessage;
    private String mButtonText;
    /**
     * Read only in the USAGE case of buildLayout, where it is laid out and drawn, so it has to be
     * set before build() in that mode.
     */
    private View mUsageView;
    private PendingIntent mWidgetClickIntent;
    private PendingIntent mButtonClickIntent;
    private boolean mSplitUsage;
    /**
     * Defaults to ALL, which matches neither PRIVATE nor NORMAL in buildSubscriptionSelector, so
     * neither split button is highlighted.
     */
    private UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE mSelectedSubscriptionPayerType = UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.ALL;
    private PendingIntent mPrivateUsageClickIntent;
    private PendingIntent mBusinessUsageClickIntent;

    public WidgetBuilder(Context context) {
        mContext = context;
    }

    public WidgetBuilder setLayout(LAYOUT layout) {
        mLayout = layout;

        return this;
    }

    /**
     * The resource is resolved at once against the builder's context and stored as a plain string.
     */
    public WidgetBuilder setTitle(@StringRes int res) {
        return setTitle(mContext.getString(res));
    }

    public WidgetBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public WidgetBuilder setSubtitle(String subtitle) {
        mSubtitle = subtitle;

        return this;
    }

    public WidgetBuilder setPrice(String price) {
        mPrice = price;

        return this;
    }

    public WidgetBuilder setMessage(@StringRes int res) {
        return setMessage(mContext.getString(res));
    }

    public WidgetBuilder setMessage(String message) {
        mMessage = message;

        return this;
    }

    public WidgetBuilder setButtonText(@StringRes int res) {
        return setButtonText(mContext.getString(res));
    }

    public WidgetBuilder setButtonText(String buttonText) {
        mButtonText = buttonText;

        return this;
    }

    public WidgetBuilder setUsageView(View view) {
        mUsageView = view;

        return this;
    }

    public WidgetBuilder setButtonClickIntent(PendingIntent pendingIntent) {
        mButtonClickIntent = pendingIntent;

        return this;
    }

    public WidgetBuilder setWidgetClickIntent(PendingIntent pendingIntent) {
        mWidgetClickIntent = pendingIntent;

        return this;
    }

    /**
     * Produces a bitmap exactly width by height pixels, whatever the view's own layout params are.
     * For example, 300 by 80 px gives a 300x80 ARGB_8888 bitmap of 300*80*4 = 96000 bytes.
     */
    private Bitmap createBitmapFromView(View view, int width, int height) {
        view.layout(0, 0, width, height);
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        // EXACTLY specs force the measured size to the target, so the second layout call places
        // the children inside the bitmap area before drawing.
        view.measure(measuredWidth, measuredHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.invalidate();
        // ARGB_8888 keeps an alpha channel, so transparent parts of the view background stay
        // transparent in the widget.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    public WidgetBuilder setSplitUsage(boolean splitUsage) {
        mSplitUsage = splitUsage;

        return this;
    }

    public WidgetBuilder setPrivateUsageClickIntent(PendingIntent privateUsageClickIntent) {
        mPrivateUsageClickIntent = privateUsageClickIntent;

        return this;
    }

    public WidgetBuilder setBusinessUsageClickIntent(PendingIntent businessUsageClickIntent) {
        mBusinessUsageClickIntent = businessUsageClickIntent;

        return this;
    }

    public WidgetBuilder setSelectedSubscriptionPayerType(UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE selectedSubscriptionPayerType) {
        mSelectedSubscriptionPayerType = selectedSubscriptionPayerType;

        return this;
    }

    /**
     * Steps run in this order: title bitmap, choice between spinner and content, split-usage
     * selector, content bitmap, button, and finally the whole-widget click intent.
     */
    public RemoteViews build() {
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_skeleton);

        // title
        setImageViewBitmapFromView(views, R.id.title_as_image, inflateTitleLayout(), R.dimen.widget_inner_width, R.dimen.widget_title_height);

        // Exactly one of the two views is visible: PROGRESS_BAR shows the spinner, and USAGE,
        // ERROR and MESSAGE show the content image that buildLayout fills.
        views.setViewVisibility(R.id.progress_bar, mLayout == LAYOUT.PROGRESS_BAR ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.content_as_image, mLayout == LAYOUT.PROGRESS_BAR ? View.GONE : View.VISIBLE);

        // subscription selector
        buildSubscriptionSelector(views);

        // content
        buildLayout(views);

        // button
        buildButton(views);

        // With no widget intent set, the container gets no click handler from this builder.
        if(mWidgetClickIntent != null) {
            views.setOnClickPendingIntent(R.id.widget_container, mWidgetClickIntent);
        }

        return views;
    }

    private void buildSubscriptionSelector(RemoteViews views) {
        // The container is hidden when split usage is off, and then no bitmaps or intents are set
        // for its buttons.
        views.setViewVisibility(R.id.split_usage_contaier, mSplitUsage ? View.VISIBLE : View.GONE);

        if(mSplitUsage) {
            // The private button is drawn as selected for PRIVATE, and the business button is
            // drawn as selected for NORMAL.
            View privateUsageView = inflateChangeSubscriptionButton(R.string.main_usage_screen_private_usage,
                    mSelectedSubscriptionPayerType.equals(UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.PRIVATE));
            setImageViewBitmapFromView(views, R.id.private_usage_button, privateUsageView, R.dimen.widget_usage_button_width, R.dimen.widget_usage_button_height);

            View businessUsageView = inflateChangeSubscriptionButton(R.string.main_usage_screen_business_usage,
                    mSelectedSubscriptionPayerType.equals(UnbilledOperation_v2.SUBSCRIPTION_PAYER_TYPE.NORMAL));
            setImageViewBitmapFromView(views, R.id.business_usage_button, businessUsageView, R.dimen.widget_usage_button_width, R.dimen.widget_usage_button_height);

            // Each intent is attached separately, so a null intent leaves only that button without
            // a click handler.
            if(mBusinessUsageClickIntent != null) {
                views.setOnClickPendingIntent(R.id.business_usage_button, mBusinessUsageClickIntent);
            }

            if(mPrivateUsageClickIntent != null) {
                views.setOnClickPendingIntent(R.id.private_usage_button, mPrivateUsageClickIntent);
            }
        }
    }

    private void buildLayout(RemoteViews views) {
        // PROGRESS_BAR has no case, so no content bitmap is set; build() hides the content image
        // in that mode anyway.
        switch (mLayout) {
        case USAGE:
            // The usage view is drawn at widget_inner_width by widget_content_height, the same
            // size used for the error and message layouts.
            Bitmap usageBitmap = createBitmapFromView(mUsageView, mContext.getResources().getDimensionPixelSize(R.dimen.widget_inner_width),
                                                      mContext.getResources().getDimensionPixelSize(R.dimen.widget_content_height));
            views.setImageViewBitmap(R.id.content_as_image, usageBitmap);
            break;

        case ERROR:
            // ERROR and MESSAGE both show mMessage; the error layout also adds the exclamation
            // drawable to the left of the text.
            Bitmap errorBitmap = createBitmapFromView(inflateErrorLayout(), mContext.getResources().getDimensionPixelSize(R.dimen.widget_inner_width),
                                                      mContext.getResources().getDimensionPixelSize(R.dimen.widget_content_height));
            views.setImageViewBitmap(R.id.content_as_image, errorBitmap);
            break;

        case MESSAGE:
            Bitmap messageBitmap = createBitmapFromView(inflateMessageLayout(), mContext.getResources().getDimensionPixelSize(R.dimen.widget_inner_width),
                                                        mContext.getResources().getDimensionPixelSize(R.dimen.widget_content_height));
            views.setImageViewBitmap(R.id.content_as_image, messageBitmap);
            break;
        }
    }

    private void buildButton(RemoteViews views) {
        // The button is shown only when the text is neither null nor empty. With an empty text the
        // button stays hidden and mButtonClickIntent is never attached.
        boolean visible = !TextUtils.isEmpty(mButtonText);
        views.setViewVisibility(R.id.button, visible ? View.VISIBLE : View.GONE);

        if(visible) {
            // The label is drawn in white with the regular primary font at the widget_button_width
            // by widget_button_height size.
            View buttonTextView = inflateButtonTextLayout(mButtonText, FontManager.getInstance().getByTtfName(FontManager.TtfName.REGULAR_PRIMARY), R.color.white);
            Bitmap buttonBitmap = createBitmapFromView(buttonTextView, mContext.getResources().getDimensionPixelSize(R.dimen.widget_button_width),
                                                       mContext.getResources().getDimensionPixelSize(R.dimen.widget_button_height));
            views.setImageViewBitmap(R.id.button, buttonBitmap);
            if (mButtonClickIntent != null) {
                views.setOnClickPendingIntent(R.id.button, mButtonClickIntent);
            }
        }
    }

    /**
     * The label is upper-cased in the default locale. A selected button gets the changer
     * background, and an unselected one keeps its default background with the text faded to 75%
     * opacity.
     */
    private View inflateChangeSubscriptionButton(@StringRes int res, boolean isSelect) {
        View button = inflateButtonTextLayout(mContext.getString(res).toUpperCase(), FontManager.getInstance().getByTtfName(FontManager.TtfName.BOLD), R.color.text_light);

        if(isSelect) {
            button.setBackgroundResource(R.drawable.selector_button_type_widget_subscription_changer);
        } else {
            button.findViewById(R.id.text).setAlpha(0.75f);
        }

        return button;
    }

    private void setImageViewBitmapFromView(RemoteViews remoteViews, int viewId, View view, @DimenRes int widthRes, @DimenRes int heightRes) {
        Bitmap bitmap = createBitmapFromView(view, mContext.getResources().getDimensionPixelSize(widthRes),
                                             mContext.getResources().getDimensionPixelSize(heightRes));
        remoteViews.setImageViewBitmap(viewId, bitmap);
    }

    private View inflateLayout(@LayoutRes int layout) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root and attachToRoot false, the view is returned unattached, so it can be
        // measured and drawn on its own.
        return inflater.inflate(layout, null, false);
    }

    private View inflateButtonTextLayout(String text, Typeface typeface, @ColorRes int textColor) {
        View view = inflateLayout(R.layout.widget_button_text);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        textView.setTextColor(mContext.getResources().getColor(textColor));
        textView.setTypeface(typeface);

        return view;
    }

    private View inflateMessageLayout() {
        View view = inflateLayout(R.layout.widget_message);
        TextView errorTextView = (TextView) view.findViewById(R.id.message);
        errorTextView.setText(mMessage);

        return view;
    }

    private View inflateErrorLayout() {
        View view = inflateLayout(R.layout.widget_error);
        TextView errorTextView = (TextView) view.findViewById(R.id.error_message);
        errorTextView.setText(mMessage);
        errorTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.usage_component_expired_exclamation, 0, 0, 0);

        return view;
    }

    /**
     * Fills title, subtitle and price in one layout that build() draws at widget_inner_width by
     * widget_title_height.
     */
    private View inflateTitleLayout() {
        View view = inflateLayout(R.layout.widget_title);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(mTitle);
        TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
        subtitleView.setText(mSubtitle);
        TextView priceView = (TextView) view.findViewById(R.id.price);
        priceView.setText(mPrice);

        return view;
    }

    /**
     * USAGE, ERROR and MESSAGE choose what buildLayout draws into the content image; PROGRESS_BAR
     * shows the spinner instead.
     */
    public enum LAYOUT {
        USAGE,
        ERROR,
        MESSAGE,
        PROGRESS_BAR
    }
}
