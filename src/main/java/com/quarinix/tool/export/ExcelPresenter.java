package com.quarinix.tool.export;

import android.content.Context;

import com.bin.david.form.core.SmartTable;

/**
 * Reads an .xls file for a screen: the sheet names go to the view, a chosen sheet's cells go to
 * the table.
 */
public interface ExcelPresenter<T> {

    void initTable(Context context, SmartTable<T> table);

    void attachView(ExcelView view);

    /**
     * Opens the workbook at path and hands its sheet names to the view, or null when the file
     * cannot be read.
     */
    void loadExcel(Context context, String path);

    /**
     * Puts the cells of the sheet at index into the table.
     */
    void selectSheet(Context context, int index);

    /**
     * Closes the workbook and drops the view.
     */
    void clear();
}
