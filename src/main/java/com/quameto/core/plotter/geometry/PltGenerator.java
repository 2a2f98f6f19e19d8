/*
 * Builds a PLT command string that traces one rounded rectangle, converting millimetres to device
 * units with a PlotterCalibration. The outline is a closed path of straight pen-down moves, with
 * each corner approximated by appendArc as twelve short segments. A fixed header comes before the
 * moves and a fixed trailer ends the string.
 */
package com.quameto.core.plotter.geometry;

import com.quameto.core.plotter.profile.PlotterCalibration;

public final class PltGenerator {
    private PltGenerator() {}

    public static String roundedRectangle(
            double widthMm,
            double heightMm,
            double radiusMm,
            PlotterCalibration calibration
    ) {
        if (calibration == null) {
            throw new IllegalArgumentException("calibration requerida");
        }

        // With all scales 40, no origin offset and a 50 by 30 mm rectangle with 5 mm radius:
        // w=2000, h=1200, r=200, right=2000, bottom=1200, and the path starts at U200,0.
        int w = (int) Math.round(calibration.getScaleX() * widthMm);
        int h = (int) Math.round(calibration.getScaleY() * heightMm);
        // The radius uses its own arc scale rather than the X or Y scale.
        int r = (int) Math.round(calibration.getArcScale() * radiusMm);

        // The origin is scaled and rounded apart from the size, so right is left plus the rounded
        // width.
        int left = (int) Math.round(calibration.getOriginXmm() * calibration.getScaleX());
        int top = (int) Math.round(calibration.getOriginYmm() * calibration.getScaleY());
        int right = left + w;
        int bottom = top + h;

        StringBuilder plt = new StringBuilder();
        plt.append(";:H A L0 ECN P0;");
        // The path runs along the top edge, then the right edge, the bottom edge and the left
        // edge, with a corner arc after each edge.
        plt.append("U").append(left + r).append(",").append(top).append(";");
        plt.append("D").append(right - r).append(",").append(top).append(";");
        appendArc(plt, right - r, top + r, r, -90, 0);
        plt.append("D").append(right).append(",").append(bottom - r).append(";");
        appendArc(plt, right - r, bottom - r, r, 0, 90);
        plt.append("D").append(left + r).append(",").append(bottom).append(";");
        appendArc(plt, left + r, bottom - r, r, 90, 180);
        plt.append("D").append(left).append(",").append(top + r).append(";");
        appendArc(plt, left + r, top + r, r, 180, 270);
        // The pen lifts at the start point, which the last arc already reached, so this step does
        // not move the pen.
        plt.append("U").append(left + r).append(",").append(top).append(";");
        plt.append("@;@");
        return plt.toString();
    }

    /**
     * Splits the arc into 12 equal angle steps, 7.5 degrees each for a quarter turn, and emits
     * only the end of each step, because the caller's previous move already ends at the arc start;
     * a zero radius repeats the corner point 12 times.
     */
    private static void appendArc(StringBuilder plt, int cx, int cy, int radius, double startAngle, double endAngle) {
        int segments = 12;
        for (int i = 1; i <= segments; i++) {
            double angle = startAngle + ((endAngle - startAngle) * i / segments);
            double rad = Math.toRadians(angle);
            int x = (int) Math.round(cx + radius * Math.cos(rad));
            int y = (int) Math.round(cy + radius * Math.sin(rad));
            plt.append("D").append(x).append(",").append(y).append(";");
        }
    }
}
