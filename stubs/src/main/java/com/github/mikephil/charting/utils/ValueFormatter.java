// Small replacement for MPAndroidChart (not served here): only the members the app calls.
package com.github.mikephil.charting.utils;

public interface ValueFormatter {
    String getFormattedValue(float value);
}
