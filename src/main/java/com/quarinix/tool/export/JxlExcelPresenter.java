/*
 * Reads an .xls file with jxl for the shared presenter flow. loadExcel keeps the workbook and
 * sends its sheet names to the view. selectSheet copies one sheet into a column-major grid that
 * showCells puts into the table, and clear closes the workbook. loadExcel must succeed before
 * selectSheet is called, because selectSheet reads the stored workbook.
 */
package com.quarinix.tool.export;

import android.content.Context;

import com.bin.david.form.data.format.IFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Reads .xls files with jxl. Each cell shows its contents as the sheet displays them.
 */
public class JxlExcelPresenter extends BaseExcelPresenter<Cell> {

    private Workbook workbook;

    @Override
    public void loadExcel(Context context, String path) {
        try {
            workbook = Workbook.getWorkbook(new File(path));
        } catch (IOException | BiffException e) {
            e.printStackTrace();
            view.showSheets(null);
            return;
        }
        view.showSheets(Arrays.asList(workbook.getSheetNames()));
    }

    @Override
    public void selectSheet(Context context, int index) {
        Sheet sheet = workbook.getSheet(index);
        // The grid is [column][row], as showCells expects; for example, a sheet of 3 columns and
        // 10 rows gives cells[3][10], and getCell(c, r) fills every slot.
        Cell[][] cells = new Cell[sheet.getColumns()][sheet.getRows()];
        for (int c = 0; c < cells.length; c++) {
            for (int r = 0; r < cells[c].length; r++) {
                cells[c][r] = sheet.getCell(c, r);
            }
        }
        showCells(sheet.getName(), cells, new IFormat<Cell>() {
            @Override
            public String format(Cell cell) {
                return cell.getContents();
            }
        });
    }

    @Override
    public void clear() {
        // The workbook is null when loadExcel could not read the file.
        if (workbook != null) {
            workbook.close();
            workbook = null;
        }
        view = null;
    }
}
