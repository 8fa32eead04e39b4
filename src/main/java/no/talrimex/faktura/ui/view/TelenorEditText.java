/*
 * EditText whose typeface is chosen from a font-name attribute in its XML attributes, looked up
 * through the font manager singleton. It receives that typeface through the holder interface's
 * changeTypeFace.
 */
package no.talrimex.faktura.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import no.talrimex.faktura.util.FontManager;

/**
 * {@link EditText} with the correct typeface for displaying for the ttfName name attribute
 *
 */
public class TelenorEditText extends EditText implements FontManager.TelenorTextHolder {

    private FontManager.TtfName mTtfName;

    public TelenorEditText(Context context) {
        // Without attributes there is nothing to read, so onInstantiate is not called and the
        // default typeface remains.
        super(context);
    }

    public TelenorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInstantiate(attrs);
    }

    public TelenorEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInstantiate(attrs);
    }

    /**
     * Reads the font name from the attributes, then has the font manager apply the matching
     * typeface to this field.
     */
    private void onInstantiate(AttributeSet attrs) {
        mTtfName = FontManager.getInstance().getTtfNameFromAttributeSet(attrs);
        FontManager.getInstance().changeTypeFace(this, FontManager.getInstance().getTtfNameFromAttributeSet(attrs));
    }

    @Override
    public void changeTypeFace(Typeface typeface) {
        setTypeface(typeface);
    }


}
