/*
 * Span that draws and measures its text with a given Typeface and colour; both paths go through
 * applyCustomTypeFace, so the measured width matches what is drawn.
 */
package com.fenrirel.app;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;
    /**
     * Colour applied to the text covered by this span.
     */
    private final int textColor;


    public CustomTypefaceSpan(String family, Typeface type, int textColor) {
        super(family);
        newType = type;
        this.textColor = textColor;
    }


    @Override
    public void updateDrawState(TextPaint drawState) {
        applyCustomTypeFace(drawState, newType);
    }


    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }


    /**
     * Bold that the previous style had but the new typeface lacks is simulated with fake bold. For
     * example, an old BOLD_ITALIC style and an ITALIC typeface give fake = 3 & ~2 = 1, which turns
     * fake bold on; a null old typeface counts as style 0.
     */
    private void applyCustomTypeFace(Paint paint, Typeface tf) {

        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        // below line is used to set the text color of our text.
        paint.setColor(textColor);

        paint.setTypeface(tf);
    }
}
