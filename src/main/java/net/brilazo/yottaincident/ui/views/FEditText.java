/*
 * Adds a font choice to AppCompatEditText: each constructor given an AttributeSet hands it to
 * Util.setTypeface once the superclass is built.
 */
package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditText that takes its font from the FTextView attribute, through Util.
 */
public class FEditText extends AppCompatEditText {

    /**
     * Built without attributes, so the default typeface stays.
     */
    public FEditText(Context context) {
        super(context);
    }

    public FEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Util.setTypeface(attrs, this);
    }

    public FEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Util.setTypeface(attrs, this);
    }
}
