/*
 * Runs the same checks on both spreadsheet viewers; each row of VIEWERS gives the activity class
 * and its title, tab list and table view ids. A two-sheet workbook is written with jxl, and a text
 * file is given an .xls name. For the workbook, the tabs list the sheet names, the chosen tab
 * takes colour arc23 and the others arc_temp, and the table shows the chosen sheet. The text file
 * leaves both the tab adapter and the table data null.
 */
package com.quarinix.tool.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.table.ArrayTableData;
import com.quarinix.tool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class ExcelViewerTest {

    private static final Object[][] VIEWERS = {
            {JxlExcelActivity.class, R.id.tv_excel_title, R.id.rv_excel, R.id.st_excel_table},
            {PoiExcelActivity.class, R.id.tv_poi_excel_title, R.id.rv_poi_excel, R.id.st_poi_excel_table}};

    private Activity open(Class<?> viewer, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer)
                .putExtra("EXCEL_NAME", "m.xls").putExtra("EXCEL_PATH", path);
        Activity activity = Robolectric.buildActivity((Class<Activity>) viewer, intent).setup().get();
        // Idling the main looper lets work the viewer posted while loading finish before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Walks the table's data column by column, formatting each cell and ending it with ';', so an
     * empty cell gives just ';'. For S1, column 0 is "a" then empty and column 1 is empty then
     * "b", giving "a;;;b;".
     */
    private static String cells(SmartTable<?> table) {
        ArrayTableData data = table.getTableData();
        StringBuilder text = new StringBuilder();
        for (Object[] column : (Object[][]) data.getData()) {
            for (Object cell : column) {
                text.append(data.format(cell)).append(';');
            }
        }
        return text.toString();
    }

    private static int colour(RecyclerView tabs, int i) {
        return ((TextView) tabs.getChildAt(i)).getCurrentTextColor();
    }

    @Test
    public void tabsSwitchTheSheetShownInTheTable() throws Exception {
        File xls = new File(RuntimeEnvironment.getApplication().getFilesDir(), "m.xls");
        WritableWorkbook book = Workbook.createWorkbook(xls);
        // S1 gets "a" at column 0, row 0 and "b" at column 1, row 1, making a 2 by 2 grid; S2
        // holds only "c".
        book.createSheet("S1", 0).addCell(new Label(0, 0, "a"));
        book.getSheet(0).addCell(new Label(1, 1, "b"));
        book.createSheet("S2", 1).addCell(new Label(0, 0, "c"));
        book.write();
        book.close();
        File text = new File(xls.getParent(), "t.xls");
        Files.write(text.toPath(), "no sheet".getBytes());
        int on = RuntimeEnvironment.getApplication().getColor(R.color.arc23);
        int off = RuntimeEnvironment.getApplication().getColor(R.color.arc_temp);
        for (Object[] v : VIEWERS) {
            Activity activity = open((Class<?>) v[0], xls.getPath());
            RecyclerView tabs = activity.findViewById((int) v[2]);
            SmartTable<?> table = activity.findViewById((int) v[3]);
            assertEquals("m.xls", ((TextView) activity.findViewById((int) v[1])).getText().toString());
            assertEquals(2, tabs.getChildCount());
            assertEquals("S1", ((TextView) tabs.getChildAt(0)).getText().toString());
            assertEquals("S2", ((TextView) tabs.getChildAt(1)).getText().toString());
            assertEquals(on, colour(tabs, 0));
            assertEquals(off, colour(tabs, 1));
            assertEquals("a;;;b;", cells(table));

            // Clicking the second tab moves the highlight and loads S2 into the same table.
            tabs.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(off, colour(tabs, 0));
            assertEquals(on, colour(tabs, 1));
            assertEquals("c;", cells(table));

            activity = open((Class<?>) v[0], text.getPath());
            assertNull(((RecyclerView) activity.findViewById((int) v[2])).getAdapter());
            assertNull(((SmartTable<?>) activity.findViewById((int) v[3])).getTableData());
        }
    }
}
