package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /***
     * Return the theme resource an attribute points at, or 0 when the theme has none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the resource id the attribute refers to rather than
        // the value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /***
     * Return the primary text colour of a context's theme.
     */
    public static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // The colour is black when the theme lacks the attribute. The array must not be used after
        // recycle.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /***
     * Return the colour of an icon that is off: the given colour, faded by the theme's disabled alpha.
     */
    public static int getIconColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // If the theme has no disabledAlpha, half is used, e.g. an opaque colour (alpha 255) gets
        // round(127.5) = 128.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
            ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getThemeColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        // attr must name a colour attribute; black is returned when the theme does not set it.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }
}
