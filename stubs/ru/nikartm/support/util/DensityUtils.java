// Stand-in for the ru.nikartm image-support library, written from its callers; not the real library.
package ru.nikartm.support.util;

import android.content.res.Resources;

public final class DensityUtils {

    private DensityUtils() {
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
