/*
 * Shows an Excel file read through JxlExcelPresenter. The file name and path come from the
 * EXCEL_NAME and EXCEL_PATH intent extras. The SmartTable and this activity, as ExcelView, are
 * handed to the presenter before loadExcel is called with the path. Sheet names arrive through
 * showSheets, which builds a horizontal tab strip, selects the first sheet, and asks the presenter
 * for whichever tab is tapped. The presenter is cleared on destroy.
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
import com.quarinix.tool.export.ExcelView;
import com.quarinix.tool.export.JxlExcelPresenter;
import com.quarinix.tool.util.StatusBarUtils;

import java.util.List;

import jxl.Cell;

public class JxlExcelActivity extends Activity implements ExcelView {

    private String excelName;
    private String excelPath;
    private LinearLayout backLayout;
    private TextView titleText;
    private SmartTable<Cell> table;
    private RecyclerView recyclerView;
    private JxlExcelPresenter presenter;

    @Override
    public void showSheets(List<String> sheets) {
        recyclerView.setHasFixedSize(true);
        // A null or empty list leaves the tab strip without an adapter and selects no sheet.
        if (sheets != null && sheets.size() > 0) {
            SheetAdapter adapter = new SheetAdapter(sheets);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> baseQuickAdapter, View view, int i) {
                    // Marks the tapped tab as selected, then asks the presenter for the sheet at
                    // that position.
                    adapter.setSelectedPosition(i);
                    presenter.selectSheet(JxlExcelActivity.this,i);
                }
            });
            recyclerView.setAdapter(adapter);
            // Opens the first sheet by default, so a table appears without a tap.
            presenter.selectSheet(this,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jxl_excel_activity);
        StatusBarUtils.setStatusBar(this,false,false);
        LinearLayout topLayout = findViewById(R.id.ll_poi_top);
        // Hides the top layout when the status bar is taller than 90 pixels.
        if (StatusBarUtils.getStatusBarHeight(this) > 90) {
            topLayout.setVisibility(View.GONE);
        }

        // Sets the table's default text size to 12 sp, converted to pixels, before the table is
        // set up.
        FontStyle.setDefaultTextSize(DensityUtils.sp2px(this,12.0F));
        Intent intent = getIntent();
        excelName = intent.getStringExtra("EXCEL_NAME");
        excelPath = intent.getStringExtra("EXCEL_PATH");
        backLayout = findViewById(R.id.ll_excel_back);
        titleText = findViewById(R.id.tv_excel_title);
        table = findViewById(R.id.st_excel_table);
        recyclerView = findViewById(R.id.rv_excel);
        // Lays out the sheet tabs horizontally.
        recyclerView.setLayoutManager(new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false));
        titleText.setText(excelName);
        presenter = new JxlExcelPresenter();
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
        // Lets the presenter release its work before the reference is dropped.
        if (presenter != null) {
            presenter.clear();
        }
        presenter = null;
        super.onDestroy();
    }
}
