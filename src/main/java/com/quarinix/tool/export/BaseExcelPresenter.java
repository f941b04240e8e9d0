package com.quarinix.tool.export;

import android.content.Context;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.format.IFormat;
import com.bin.david.form.data.table.ArrayTableData;

/**
 * What both presenters share: the table and the view they serve, and putting a sheet's cells
 * into the table.
 */
abstract class BaseExcelPresenter<T> implements ExcelPresenter<T> {

    protected SmartTable<T> table;
    protected ExcelView view;

    @Override
    public void initTable(Context context, SmartTable<T> table) {
        this.table = table;
    }

    @Override
    public void attachView(ExcelView view) {
        this.view = view;
    }

    /**
     * Shows cells ([column][row]) under the sheet's name, with column letters A, B, ... Z, AA as
     * titles and each cell drawn as the text format gives.
     */
    protected void showCells(String sheetName, T[][] cells, IFormat<T> format) {
        String[] titles = new String[cells.length];
        for (int c = 0; c < cells.length; c++) {
            titles[c] = "";
            for (int n = c + 1; n > 0; n = (n - 1) / 26) {
                titles[c] = (char) ('A' + (n - 1) % 26) + titles[c];
            }
        }
        ArrayTableData<T> data = ArrayTableData.create(sheetName, titles, cells, null);
        data.setFormat(format);
        table.setTableData(data);
    }
}
