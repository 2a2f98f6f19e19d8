/*
 * Draws a scaled preview of a rectangular sheet with one rounded-rectangle piece placed on it, all
 * sized in millimetres. Callers pass the whole job through setJob, which stores the values and
 * requests a redraw. onDraw then fits the sheet inside the view while keeping its aspect ratio,
 * centres it horizontally below a caption, and maps the piece's offset, size and corner radius
 * with the same scale. The valid flag only switches the piece between two colour pairs.
 */
package com.quameto.feature.cutter.legacy.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Locale;

/**
 * Vista mínima de referencia: dibuja la lámina y la pieza dentro.
 */
public class CutPreviewView extends View {

    private final Paint sheetFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheetStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint modelFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint modelStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * These defaults apply until setJob is first called; a zero piece size means only the sheet is
     * drawn.
     */
    private double sheetWidthMm = 120;
    private double sheetHeightMm = 183;
    private double modelWidthMm = 0;
    private double modelHeightMm = 0;
    private double modelRadiusMm = 0;
    private double offsetXmm = 5;
    private double offsetYmm = 5;
    private boolean valid = true;

    public CutPreviewView(Context context) {
        super(context);
        setMinimumHeight(dp(230));

        sheetFill.setColor(Color.WHITE);
        sheetStroke.setStyle(Paint.Style.STROKE);
        sheetStroke.setStrokeWidth(dp(1.5f));
        sheetStroke.setColor(Color.parseColor("#CBD5E1"));

        modelFill.setColor(Color.parseColor("#EAF3FF"));
        modelStroke.setStyle(Paint.Style.STROKE);
        modelStroke.setStrokeWidth(dp(2));
        modelStroke.setColor(Color.parseColor("#1877F2"));

        textPaint.setColor(Color.parseColor("#475569"));
        textPaint.setTextSize(dp(12));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setJob(double sheetWidthMm, double sheetHeightMm,
                       double modelWidthMm, double modelHeightMm, double modelRadiusMm,
                       double offsetXmm, double offsetYmm, boolean valid) {
        this.sheetWidthMm = sheetWidthMm;
        this.sheetHeightMm = sheetHeightMm;
        this.modelWidthMm = modelWidthMm;
        this.modelHeightMm = modelHeightMm;
        this.modelRadiusMm = modelRadiusMm;
        this.offsetXmm = offsetXmm;
        this.offsetYmm = offsetYmm;
        this.valid = valid;
        // Schedules onDraw so the new job appears; the values are stored as given, with no range
        // checks.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.parseColor("#F8FAFC"));

        // A non-positive sheet size leaves only the background, which also avoids dividing by zero
        // in the scale.
        if (sheetWidthMm <= 0 || sheetHeightMm <= 0) return;

        float pad = dp(18);
        float top = dp(28);
        float bottom = dp(12);

        float availableW = getWidth() - pad * 2f;
        // The height left after the caption band, the bottom margin and an extra dp(14) gap.
        float availableH = getHeight() - top - bottom - dp(14);
        if (availableW <= 0 || availableH <= 0) return;

        // The smaller fit ratio is used so the whole sheet fits. For example, 300 px by 400 px
        // available with a 120 × 183 mm sheet gives min(2.5, 2.19), about 2.19 px per mm, so the
        // height is the limit.
        float scale = (float) Math.min(availableW / sheetWidthMm, availableH / sheetHeightMm);
        float sheetDrawW = (float) (sheetWidthMm * scale);
        float sheetDrawH = (float) (sheetHeightMm * scale);
        float left = (getWidth() - sheetDrawW) / 2f;
        float topDraw = top + dp(6);

        RectF sheet = new RectF(left, topDraw, left + sheetDrawW, topDraw + sheetDrawH);
        canvas.drawRoundRect(sheet, dp(5), dp(5), sheetFill);
        canvas.drawRoundRect(sheet, dp(5), dp(5), sheetStroke);

        textPaint.setColor(Color.parseColor("#475569"));
        canvas.drawText("LÁMINA  " + format(sheetWidthMm) + " × " + format(sheetHeightMm) + " mm", getWidth() / 2f, dp(19), textPaint);

        // The piece is skipped when either dimension is non-positive. Offsets are not clamped, so
        // the piece can be drawn past the sheet edge.
        if (modelWidthMm <= 0 || modelHeightMm <= 0) return;

        float modelLeft = left + (float) (offsetXmm * scale);
        float modelTop = topDraw + (float) (offsetYmm * scale);
        float modelW = (float) (modelWidthMm * scale);
        float modelH = (float) (modelHeightMm * scale);
        float radius = (float) (modelRadiusMm * scale);

        RectF model = new RectF(modelLeft, modelTop, modelLeft + modelW, modelTop + modelH);
        // Colours are set on every draw because the same Paint objects are reused and valid can
        // change between jobs.
        modelFill.setColor(Color.parseColor(valid ? "#EAF3FF" : "#FEECEC"));
        modelStroke.setColor(Color.parseColor(valid ? "#1877F2" : "#DC2626"));
        canvas.drawRoundRect(model, radius, radius, modelFill);
        canvas.drawRoundRect(model, radius, radius, modelStroke);
    }

    private String format(double value) {
        // Locale.US keeps a dot as the decimal separator on any device; for example, 120 becomes
        // "120.00".
        return String.format(Locale.US, "%.2f", value);
    }

    private int dp(int value) {
        // The result is truncated toward zero after scaling by the screen density.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
