package com.quameto.core.plotter.profile;

/** Calibración del plotter en unidades del equipo por milímetro, y el origen del corte en mm. */
public final class PlotterCalibration {
    /** HP-GL: 40 unidades por milímetro. */
    private static final double LS201_UNITS_PER_MM = 40.0;

    private final double scaleX;
    private final double scaleY;
    private final double arcScale;
    private final double originXmm;
    private final double originYmm;

    private PlotterCalibration(double scaleX, double scaleY, double arcScale, double originXmm, double originYmm) {
        if (!(scaleX > 0) || !(scaleY > 0) || !(arcScale > 0) || !(originXmm >= 0) || !(originYmm >= 0)) {
            throw new IllegalArgumentException("Calibración inválida");
        }
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.arcScale = arcScale;
        this.originXmm = originXmm;
        this.originYmm = originYmm;
    }

    public static PlotterCalibration validatedLensunLs201() {
        return new PlotterCalibration(LS201_UNITS_PER_MM, LS201_UNITS_PER_MM, LS201_UNITS_PER_MM, 0.0, 0.0);
    }

    public double getScaleX() { return scaleX; }
    public double getScaleY() { return scaleY; }
    public double getArcScale() { return arcScale; }
    public double getOriginXmm() { return originXmm; }
    public double getOriginYmm() { return originYmm; }
}
