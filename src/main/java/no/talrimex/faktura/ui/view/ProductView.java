/*
 * Builds a vertical card for one product from the Product passed to the constructor: it inflates
 * the product layout, fills in the image, name, price and price description, and adds the inflated
 * tree as its only child. The product must be non-null, because initLayout reads it straight from
 * the constructor. Clicks go to the inner background view, not to this layout.
 */
package no.talrimex.faktura.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.ProductDataManager;
import no.talrimex.faktura.data.mobileproduct.Product;
import no.talrimex.faktura.util.TelenorUtil;

/**
 * Custom view showing a single product with its image, name, price and price description
 */
public class ProductView extends LinearLayout {

    private Product mProductModel;
    private View bgView;

    public ProductView(Context context, Product productModel) {
        super(context);

        mProductModel = productModel;

        setOrientation(LinearLayout.VERTICAL);

        initLayout();
    }

    private void initLayout() {

        // Inflated with attachToRoot false and added at the end, so the layout root gets layout
        // params generated by this parent.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_product, this, false);

        bgView = view.findViewById(R.id.backgroudView);

        // Roaming products get the abroad selector as background, and all others get the default
        // one.
        if (mProductModel.isRoaming) {
            bgView.setBackgroundResource(R.drawable.selector_product_abroad);
        } else {
            bgView.setBackgroundResource(R.drawable.selector_product);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        imageView.setImageResource(ProductDataManager.getImageResource(mProductModel, true));

        TextView productname = (TextView) view.findViewById(R.id.nameTextView);
        productname.setText(mProductModel.productName);

        TextView productPrice = (TextView) view.findViewById(R.id.priceTextView);
        TextView productDescription = (TextView) view.findViewById(R.id.priceDescriptonTextView);

        // Element 0 is the price and element 1 its description, so the array needs at least two
        // entries.
        String[] priceAndDescription = TelenorUtil.getPriceFormattedForProduct(mProductModel);

        productPrice.setText(priceAndDescription[0]);
        productDescription.setText(priceAndDescription[1]);

        // Hide price if it is empty
        if (priceAndDescription[0].length() == 0) {
            // Only the price is hidden; the description stays visible even when it is empty.
            productPrice.setVisibility(GONE);
        }

        addView(view);

    }

    /**
     * Forwards to the background view, so the listener fires on the inflated card area that shows
     * the selector's pressed state.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        bgView.setOnClickListener(l);
    }

}
