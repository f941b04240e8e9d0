package com.quarinix.tool.export;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes one measurement frame to an .xls file and reports the result with an "EXCEL_DATA"
 * broadcast.
 */
public class ExcelSheetWriter {

    /**
     * Writes fileName in the app's external files directory, with one sheet named tag ("Sheet1"
     * when tag is null): row 0 holds time and address, then each element of data fills a row,
     * one cell per comma-separated part. For example, "1.2,3.4" fills two cells.
     * The broadcast carries excel_data "write_over" with the file's name, trimmed time and
     * absolute path, or "write_error" when the file could not be written.
     */
    public static void writeExcel(Context context, String fileName, String[] data, String time,
                                  String tag, String address) {
        File file = new File(context.getExternalFilesDir(null), fileName);
        Intent intent = new Intent("EXCEL_DATA");
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet(tag != null ? tag : "Sheet1", 0);
            sheet.addCell(new Label(0, 0, time));
            sheet.addCell(new Label(1, 0, address));
            for (int r = 0; r < data.length; r++) {
                // The limit -1 keeps empty parts, so every comma starts a cell.
                String[] parts = data[r].split(",", -1);
                for (int c = 0; c < parts.length; c++) {
                    sheet.addCell(new Label(c, r + 1, parts[c]));
                }
            }
            workbook.write();
            workbook.close();
            intent.putExtra("excel_data", "write_over");
            intent.putExtra("excel_name", fileName);
            intent.putExtra("excel_time", time.trim());
            intent.putExtra("excel_path", file.getAbsolutePath());
        } catch (IOException | WriteException e) {
            e.printStackTrace();
            intent.putExtra("excel_data", "write_error");
        }
        context.sendBroadcast(intent);
    }
}
