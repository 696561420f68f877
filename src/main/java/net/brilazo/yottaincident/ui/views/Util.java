/*
 * Applies a font chosen by a custom view attribute to a TextView. The font file is loaded from the
 * app's assets the first time and then kept in a shared static cache keyed by font name. Custom
 * text views pass their constructor AttributeSet to setTypeface. It reads index 0 of the FTextView
 * styleable as a file name relative to the configured fonts folder.
 */
package net.brilazo.yottaincident.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.brilazo.yottaincident.R;
import net.brilazo.yottaincident.utils.YLog;

public class Util {
    /**
     * Shared by every caller and never cleared, so a font that loaded once is reused by later
     * views instead of being read from assets again.
     */
    public static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    public static void setTypeface(AttributeSet attrs, TextView view) {
        Typeface tf = null;
        String typefaceName;
        Context context = view.getContext();
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.FTextView);
        typefaceName = styledAttrs.getString(0);

        if (typefaceCache.containsKey(typefaceName)) {
            tf = typefaceCache.get(typefaceName);
            view.setTypeface(tf);
        } else {
            try {
                tf = Typeface.createFromAsset(view.getContext().getAssets(),
                        context.getString(R.string.assets_fonts_folder) + typefaceName);
            } catch (Exception e) {
                // On a failed load the message is logged, the attributes are recycled and the view
                // keeps its current typeface. Nothing is cached, so a later view with the same
                // name tries the asset again.
                YLog.v(context.getString(R.string.app_name), String.format(context.getString(R.string.typeface_not_found), typefaceName));
                styledAttrs.recycle();
                return;
            }
            typefaceCache.put(typefaceName, tf);
            view.setTypeface(tf);
        }
        styledAttrs.recycle();
    }
}
