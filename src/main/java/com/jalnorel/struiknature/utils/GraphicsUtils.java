package com.jalnorel.struiknature.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jalnorel.struiknature.R;

public class GraphicsUtils {

    /**
     * The drawable res, tinted with colorAccent when selected. mutate keeps the tint off the other
     * users of the same drawable.
     */
    public static Drawable getDrawable(Context context, int res, boolean selected, boolean mutate) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        if (drawable == null)
            return null;
        if (mutate)
            drawable = drawable.mutate();
        if (selected) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorAccent));
        }
        return drawable;
    }
}
