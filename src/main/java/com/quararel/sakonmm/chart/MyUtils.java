package com.quararel.sakonmm.chart;

import android.app.Activity;
import android.graphics.Color;

import com.quararel.sakonmm.R;

/**
 * Colours the charts draw their labels and grid lines with. MyActivity switches them with the
 * light or dark theme before the layout is inflated, so a chart created afterwards stays readable.
 */
public class MyUtils {

    // Colour of the chart's axis labels and popup text
    public static int textColor = Color.DKGRAY;
    // Colour of the chart's background grid lines
    public static int gridColor = Color.LTGRAY;

    public static void applyDarkTheme(Activity activity) {
        textColor = activity.getResources().getColor(R.color.cloudy_blue);
        gridColor = activity.getResources().getColor(R.color.slate_grey);
    }

    public static void applyLightTheme(Activity activity) {
        textColor = activity.getResources().getColor(R.color.grey);
        gridColor = activity.getResources().getColor(R.color.grey_light);
    }
}
