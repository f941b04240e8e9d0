package com.quarinix.tool.export;

import android.content.Context;

import com.bin.david.form.data.format.IFormat;

import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads .xls files with POI HSSF. Each cell shows its value as the sheet formats it; a cell the
 * sheet does not hold shows as empty text.
 */
public class ExcelChartLoader extends BaseExcelPresenter<Cell> {

    private HSSFWorkbook workbook;

    @Override
    public void loadExcel(Context context, String path) {
        // The workbook is read into memory, so the stream is closed right away.
        try (FileInputStream in = new FileInputStream(path)) {
            workbook = new HSSFWorkbook(in);
        } catch (IOException | UnsupportedFileFormatException e) {
            e.printStackTrace();
            view.showSheets(null);
            return;
        }
        List<String> sheets = new ArrayList<>();
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            sheets.add(workbook.getSheetName(i));
        }
        view.showSheets(sheets);
    }

    @Override
    public void selectSheet(Context context, int index) {
        Sheet sheet = workbook.getSheetAt(index);
        // Rows and cells that the sheet does not hold stay null in the grid.
        int rows = 0;
        int columns = 0;
        for (Row row : sheet) {
            rows = Math.max(rows, row.getRowNum() + 1);
            columns = Math.max(columns, row.getLastCellNum());
        }
        Cell[][] cells = new Cell[columns][rows];
        for (Row row : sheet) {
            for (Cell cell : row) {
                cells[cell.getColumnIndex()][row.getRowNum()] = cell;
            }
        }
        final DataFormatter formatter = new DataFormatter();
        showCells(sheet.getSheetName(), cells, new IFormat<Cell>() {
            @Override
            public String format(Cell cell) {
                // formatCellValue gives "" for a null cell.
                return formatter.formatCellValue(cell);
            }
        });
    }

    @Override
    public void clear() {
        // The workbook is null when loadExcel could not read the file.
        if (workbook != null) {
            try {
                workbook.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            workbook = null;
        }
        view = null;
    }
}
