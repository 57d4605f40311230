// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

/** Shortens large values: 1500 -> "1.5k", 2000000 -> "2m". */
public class LargeValueFormatter implements ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};
    private final DecimalFormat mFormat = new DecimalFormat("###.#");

    @Override
    public String getFormattedValue(float value) {
        double v = value;
        int i = 0;
        while (Math.abs(v) >= 1000 && i < SUFFIX.length - 1) {
            v /= 1000;
            i++;
        }
        return mFormat.format(v) + SUFFIX[i];
    }
}
