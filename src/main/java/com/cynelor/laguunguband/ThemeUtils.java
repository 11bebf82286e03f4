package com.cynelor.laguunguband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes and picks icon colours that stand out on them.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at (for example a theme), or 0.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colorPrimary of the given theme (falling back to the context's theme).
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * 87% white on a dark background, 87% black on a light one.
     */
    public static int getForegroundColor(int backgroundColor) {
        double luminance = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor);
        return luminance < 150 ? 0xDFFFFFFF : 0xDF000000;
    }

    /**
     * Half way from the active colour to the theme colour, keeping the active colour's alpha.
     */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return Color.argb(Color.alpha(activeColor),
                (Color.red(themeColor) + Color.red(activeColor)) / 2,
                (Color.green(themeColor) + Color.green(activeColor)) / 2,
                (Color.blue(themeColor) + Color.blue(activeColor)) / 2);
    }
}
