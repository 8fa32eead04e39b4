/*
 * A span that applies one fixed typeface both when its text is drawn and when it is measured, so
 * line widths agree with the glyphs that are painted.
 */
package no.talrimex.faktura.ui.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws and measures its text with the given typeface.
 */
public class CustomTypeFaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public CustomTypeFaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
