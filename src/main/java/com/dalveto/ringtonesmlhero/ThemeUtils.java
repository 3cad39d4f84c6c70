/*
 * Reads colours and resource ids from themes and derives control colours from them. A theme's
 * primary colour picks a contrasting icon colour, and the inactive indicator colour blends an
 * active colour toward the primary.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colours and resources read from the theme.
 */
public final class ThemeUtils {
    /**
     * Alpha of the icon and text colours, the same as the screens' default 0xdfffffff.
     */
    private static final int ICON_ALPHA = 0xdf;

    private ThemeUtils() {
    }

    /**
     * Returns the colour an attribute of the context's theme resolves to, or 0 if it is unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references, so an attribute pointing at a
        // colour resource lands on that resource; 0 doubles as both the unset result and
        // transparent black.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * Returns the resource (for example a theme) an attribute of the context's theme refers to,
     * or 0 if it is unset.
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An attribute holding a literal rather than a reference resolves with resourceId 0,
            // so it also returns 0.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns colorPrimary as set in the given theme, or the context theme's colorPrimary if that
     * theme does not set it.
     */
    public static int getPrimaryColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{R.attr.colorPrimary});
        try {
            // The colour is read before recycle runs in the finally block, so the early return
            // still recycles the array.
            if (a.hasValue(0)) {
                return a.getColor(0, 0);
            }
        } finally {
            a.recycle();
        }
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * Returns black for a light background and white for a dark one, both with the icons' alpha.
     */
    public static int getContrastingColor(int color) {
        // The weights are the usual perceived-brightness mix, and the input's alpha is ignored.
        // Yellow 255,255,0 gives 0.886 and black icons; red 255,0,0 gives 0.299 and white icons;
        // exactly 0.5 also gives white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5)
                ? Color.argb(ICON_ALPHA, 0, 0, 0)
                : Color.argb(ICON_ALPHA, 255, 255, 255);
    }

    /**
     * Returns the active colour blended half way toward the theme's primary colour, keeping the
     * active colour's alpha. Indicators that are off are drawn with it.
     */
    public static int getInactiveColor(int themePrimaryColor, int activeColor) {
        // The primary's alpha is ignored and halves round down: active 0xdfffffff on primary
        // 0xff000000 gives 0xdf7f7f7f.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(themePrimaryColor)) / 2,
                (Color.green(activeColor) + Color.green(themePrimaryColor)) / 2,
                (Color.blue(activeColor) + Color.blue(themePrimaryColor)) / 2);
    }
}
