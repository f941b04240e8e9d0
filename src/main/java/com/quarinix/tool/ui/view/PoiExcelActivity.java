/*
 * Takes the file name and path from the EXCEL_NAME and EXCEL_PATH intent extras and shows the name
 * as the title. The SmartTable and this activity, as ExcelView, are handed to an ExcelChartLoader
 * before loadExcel is called with the path. Sheet names arrive through showSheets, which builds a
 * horizontal tab strip, opens the first sheet, and asks the presenter for whichever tab is tapped.
 * The presenter is cleared and dropped when the activity is destroyed.
 */
package com.quarinix.tool.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.utils.DensityUtils;
import com.quarinix.tool.R;
import com.quarinix.tool.device.SheetAdapter;
import com.quarinix.tool.export.ExcelChartLoader;
import com.quarinix.tool.export.ExcelPresenter;
import com.quarinix.tool.export.ExcelView;

import org.apache.poi.ss.usermodel.Cell;

import java.util.List;

/**
 * Follows the same flow as JxlExcelActivity, but the cells are POI Cells loaded through
 * ExcelChartLoader, and the top bar is never hidden.
 */
public class PoiExcelActivity extends Activity implements ExcelView {

    private String excelName;
    private String excelPath;
    private LinearLayout backLayout;
    private TextView titleText;
    private SmartTable<Cell> table;
    private RecyclerView recyclerView;
    /**
     * Held through the ExcelPresenter<Cell> type, so only that type's methods are used here.
     */
    private ExcelPresenter<Cell> presenter;

    @Override
    public void showSheets(List<String> sheets) {
        recyclerView.setHasFixedSize(true);
        // A null or empty list leaves the tab strip without an adapter and no sheet selected.
        if (sheets != null && sheets.size() > 0) {
            SheetAdapter adapter = new SheetAdapter(sheets);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                    // Highlights the tapped tab first, then loads the sheet at that position.
                    adapter.setSelectedPosition(i);
                    presenter.selectSheet(PoiExcelActivity.this,i);
                }
            });
            recyclerView.setAdapter(adapter);
            // Selects sheet 0 so the first sheet is shown without a tap.
            presenter.selectSheet(this,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_excel_activity);
        // The table's default text size is 12 sp converted to pixels, set before the table is set
        // up.
        FontStyle.setDefaultTextSize(DensityUtils.sp2px(this,12.0F));
        Intent intent = getIntent();
        excelName = intent.getStringExtra("EXCEL_NAME");
        excelPath = intent.getStringExtra("EXCEL_PATH");
        backLayout = findViewById(R.id.ll_poi_excel_back);
        titleText = findViewById(R.id.tv_poi_excel_title);
        table = findViewById(R.id.st_poi_excel_table);
        recyclerView = findViewById(R.id.rv_poi_excel);
        recyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
        titleText.setText(excelName);
        // The presenter is created and set up before it is given the path.
        presenter = new ExcelChartLoader();
        presenter.initTable(this,table);
        presenter.attachView(this);
        presenter.loadExcel(this,excelPath);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Lets the presenter release what it holds before the field is set to null.
        if (presenter != null) {
            presenter.clear();
        }
        presenter = null;
        super.onDestroy();
    }
}
