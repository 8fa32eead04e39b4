/*
 * Button that takes its typeface from a font-name attribute in its XML attributes, resolved
 * through the font manager singleton. The typeface is set on the view through the holder
 * interface's changeTypeFace.
 */
package no.talrimex.faktura.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import no.talrimex.faktura.util.FontManager;

/**
 * {@link Button} with the correct typeface for displaying for the ttfName name attribute
 *
 */
public class TelenorButton extends Button implements FontManager.TelenorTextHolder {

    private FontManager.TtfName mTtfName;

    public TelenorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInstantiate(attrs);
    }

    public TelenorButton(Context context) {
        // This constructor gets no attributes and skips onInstantiate, so no font is looked up for
        // buttons built in code.
        super(context);
    }

    public TelenorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInstantiate(attrs);
    }

    /**
     * Reads the font name from the attributes and asks the font manager to apply the matching
     * typeface to this button.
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
