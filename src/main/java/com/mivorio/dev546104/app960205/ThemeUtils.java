/*
 * Reads values from a context's theme: the resource ids and colors held by theme attributes, with
 * 0 meaning unset, plus a wrapper context that carries another theme.
 */
package com.mivorio.dev546104.app960205;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for tinting the screens' controls.
 */
final class ThemeUtils {

    // The resource id a theme attribute holds, 0 when the theme leaves it unset.
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at another attribute is followed down to
        // its final value, and resourceId is then that value's resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int primaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    // The theme's secondary text color, or base when the theme has none.
    static int secondaryTextColor(Context context, int base) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Because 0 also signals "unset", a theme color of fully transparent black (0) falls back
        // to base as well.
        return color != 0 ? color : base;
    }

    // The color a theme attribute holds (a state list gives its default), 0 when unset.
    static int resolveColor(Context context, int attr) {
        // The TypedArray must be recycled after use. The finally block does so even when getColor
        // throws, for example on a value that is not a color.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
