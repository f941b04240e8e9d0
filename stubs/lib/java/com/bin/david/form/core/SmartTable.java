package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.ArrayTableData;

/**
 * Stands in for the SmartTable library, which is not served here. Draws the table name, then a
 * grid of the column titles and the cell texts (rows x columns), each column as wide as its
 * widest text, in FontStyle's default text size. It measures itself to that content.
 */
public class SmartTable<T> extends View {

    // Space in px between a text and its cell's lines.
    private static final int CELL_PADDING = 12;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private ArrayTableData<T> tableData;
    // Filled by onMeasure for onDraw.
    private int[] columnWidths = new int[0];
    private int rowCount;
    private int rowHeight;

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
    }

    /**
     * Shows the given data in place of what was shown before.
     */
    public void setTableData(ArrayTableData<T> tableData) {
        this.tableData = tableData;
        requestLayout();
        invalidate();
    }

    public ArrayTableData<T> getTableData() {
        return tableData;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(FontStyle.getDefaultTextSize());
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        rowHeight = metrics.descent - metrics.ascent + 2 * CELL_PADDING;
        int width = 0;
        int height = 0;
        rowCount = 0;
        columnWidths = new int[0];
        if (tableData != null) {
            String[] titles = tableData.getTitleNames();
            T[][] data = tableData.getData();
            columnWidths = new int[data.length];
            for (int c = 0; c < data.length; c++) {
                float textWidth = textPaint.measureText(titles[c]);
                for (T cell : data[c]) {
                    textWidth = Math.max(textWidth, textPaint.measureText(tableData.format(cell)));
                }
                columnWidths[c] = (int) Math.ceil(textWidth) + 2 * CELL_PADDING;
                width += columnWidths[c];
                rowCount = Math.max(rowCount, data[c].length);
            }
            width = Math.max(width, (int) Math.ceil(textPaint.measureText(tableData.getTableName()))
                    + 2 * CELL_PADDING);
            // The name line, the title row, then the data rows.
            height = (rowCount + 2) * rowHeight;
        }
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tableData == null) {
            return;
        }
        String[] titles = tableData.getTitleNames();
        T[][] data = tableData.getData();
        int baseline = CELL_PADDING - textPaint.getFontMetricsInt().ascent;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        canvas.drawText(tableData.getTableName(), left + CELL_PADDING, top + baseline, textPaint);

        int gridTop = top + rowHeight;
        int gridBottom = gridTop + (rowCount + 1) * rowHeight;
        int x = left;
        for (int c = 0; c < data.length; c++) {
            canvas.drawLine(x, gridTop, x, gridBottom, linePaint);
            canvas.drawText(titles[c], x + CELL_PADDING, gridTop + baseline, textPaint);
            for (int r = 0; r < data[c].length; r++) {
                canvas.drawText(tableData.format(data[c][r]), x + CELL_PADDING,
                        gridTop + (r + 1) * rowHeight + baseline, textPaint);
            }
            x += columnWidths[c];
        }
        canvas.drawLine(x, gridTop, x, gridBottom, linePaint);
        for (int r = 0; r <= rowCount + 1; r++) {
            int y = gridTop + r * rowHeight;
            canvas.drawLine(left, y, x, y, linePaint);
        }
    }
}
