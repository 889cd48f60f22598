package com.quararel.sakonmm.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Line chart. Each data series is drawn as a line through one dot per bottom label, on a scale
 * from 0 (or the lowest value, if negative) at the bottom to the highest value at the top. Its
 * width grows with the number of bottom labels.
 */
public class LineView extends View {

    /**
     * setShowPopup mode that writes the value above every dot.
     */
    private static final int SHOW_POPUPS_ALL = 1;

    private ArrayList<String> bottomTextList = new ArrayList<>();
    private ArrayList<ArrayList<Float>> dataLists = new ArrayList<>();
    private int[] colorArray = {Color.BLACK};
    private boolean drawDotLine;
    private int showPopupType;

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float density;
    /**
     * Space between two neighbouring dots, and around the chart, in pixels.
     */
    private float spacing, sideMargin, topMargin, bottomMargin, dotRadius;

    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        spacing = 56 * density;
        sideMargin = 24 * density;
        topMargin = 20 * density;
        bottomMargin = 32 * density;
        dotRadius = 4 * density;

        // Labels and guide lines take the colours MyActivity set for the light or dark theme.
        textPaint.setColor(MyUtils.textColor);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
        gridPaint.setColor(MyUtils.gridColor);
        gridPaint.setStrokeWidth(density);
        linePaint.setStrokeWidth(2 * density);
    }

    /**
     * With true, a dotted vertical guide line is drawn at every bottom label.
     */
    public void setDrawDotLine(boolean drawDotLine) {
        this.drawDotLine = drawDotLine;
        invalidate();
    }

    /**
     * One colour per data series, in the order of the series.
     */
    public void setColorArray(int[] colorArray) {
        this.colorArray = colorArray;
        invalidate();
    }

    /**
     * 1 writes every dot's value above it; any other value writes none.
     */
    public void setShowPopup(int popupType) {
        showPopupType = popupType;
        invalidate();
    }

    public void setBottomTextList(ArrayList<String> bottomTextList) {
        this.bottomTextList = bottomTextList;
        requestLayout();
        invalidate();
    }

    /**
     * Each list is one series, its n-th value belonging to the n-th bottom label. Values beyond
     * the last label are not drawn.
     */
    public void setFloatDataList(ArrayList<ArrayList<Float>> dataLists) {
        this.dataLists = dataLists;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int points = Math.max(bottomTextList.size(), 1);
        int width = (int) (2 * sideMargin + spacing * (points - 1));
        int height = (int) (topMargin + bottomMargin + 120 * density);
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int points = bottomTextList.size();
        if (points == 0) return;

        // A wider view than needed spreads the dots over its whole width.
        float step = points > 1 ? (getWidth() - 2 * sideMargin) / (points - 1) : 0;
        float bottom = getHeight() - bottomMargin;

        float max = 0, min = 0;
        for (ArrayList<Float> data : dataLists) {
            for (int i = 0; i < data.size() && i < points; i++) {
                max = Math.max(max, data.get(i));
                min = Math.min(min, data.get(i));
            }
        }
        float range = max - min == 0 ? 1 : max - min;

        for (int i = 0; i < points; i++) {
            float x = xOf(i, points, step);
            canvas.drawText(bottomTextList.get(i), x, getHeight() - bottomMargin / 3, textPaint);
            if (drawDotLine) {
                for (float y = topMargin; y < bottom; y += 8 * density) {
                    canvas.drawLine(x, y, x, Math.min(y + 4 * density, bottom), gridPaint);
                }
            }
        }

        for (int s = 0; s < dataLists.size(); s++) {
            ArrayList<Float> data = dataLists.get(s);
            linePaint.setColor(colorArray[s % colorArray.length]);
            int count = Math.min(data.size(), points);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < count; i++) {
                float x = xOf(i, points, step);
                float y = bottom - (data.get(i) - min) / range * (bottom - topMargin);
                if (i > 0) canvas.drawLine(lastX, lastY, x, y, linePaint);
                lastX = x;
                lastY = y;
            }
            for (int i = 0; i < count; i++) {
                float x = xOf(i, points, step);
                float y = bottom - (data.get(i) - min) / range * (bottom - topMargin);
                canvas.drawCircle(x, y, dotRadius, linePaint);
                if (showPopupType == SHOW_POPUPS_ALL) {
                    canvas.drawText(String.format(Locale.US, "%.2f", data.get(i)), x, y - 2 * dotRadius, textPaint);
                }
            }
        }
    }

    /**
     * x position of the i-th of points dots: one dot sits in the middle.
     */
    private float xOf(int i, int points, float step) {
        return points > 1 ? sideMargin + i * step : getWidth() / 2f;
    }
}
