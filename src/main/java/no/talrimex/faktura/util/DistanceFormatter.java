/*
 * Formats a metre distance for display.
 */
package no.talrimex.faktura.util;

import java.text.DecimalFormat;

public class DistanceFormatter {

    public static String getFormattedDistance(double distanceInMetres) {
        String distance;
        if (distanceInMetres < 1000d) {
            // Below 1 km the value is truncated to whole metres, so 999.9 gives "999 m".
            distance = ((int) distanceInMetres) + " m";
        } else if (distanceInMetres >= 1000d && distanceInMetres < 10000d) {
            final double distanceInKilometres = distanceInMetres / 1000d;
            // One optional decimal: 1240 gives "1.2 km" and 1000 gives "1 km".
            DecimalFormat decimalFormat = new DecimalFormat("#.#");
            distance = decimalFormat.format(distanceInKilometres) + " km";
        } else {
            // From 10 km upward the value is rounded to whole kilometres, so 12600 gives "13 km".
            distance = Math.round((distanceInMetres / 1000d)) + " km";
        }
        return distance;
    }
}
