/*
 * Gives the light sans-serif system typeface in normal style.
 */
package com.brinedor.weather.widget.util;

import android.graphics.Typeface;

public class TextStyle {

    public static Typeface getTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }
}
