package com.quarinix.tool.export;

import java.util.List;

/**
 * A screen that shows a workbook's sheet names.
 */
public interface ExcelView {

    /**
     * Receives the sheet names in workbook order, or null when the file could not be read.
     */
    void showSheets(List<String> sheets);
}
