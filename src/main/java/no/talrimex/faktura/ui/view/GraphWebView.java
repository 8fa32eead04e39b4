/*
 * A WebView subclass that adds no behaviour of its own; its constructors pass straight to WebView,
 * so it can be created in code or inflated from a layout.
 */
package no.talrimex.faktura.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView showing the invoice graph page (asset graph/graph.html) in the invoice list header
 */
public class GraphWebView extends WebView {

    public GraphWebView(Context context) {
        super(context);
    }

    public GraphWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
