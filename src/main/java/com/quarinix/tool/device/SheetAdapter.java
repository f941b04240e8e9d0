/*
 * RecyclerView adapter for sheet names that marks one selected row: its text uses R.color.arc23 on
 * white, and every other row uses R.color.arc_temp on R.color.arc_bg.
 */
package com.quarinix.tool.device;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.quarinix.tool.R;

import java.util.List;

public class SheetAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    /**
     * Starts at 0, so the first sheet is marked until the selection changes.
     */
    private int selectedPosition = 0;

    public SheetAdapter(List<String> data) {
        super(R.layout.item_sheet, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, String s) {
        holder.setText(R.id.tv_sheet_name, s)
                .setTextColor(R.id.tv_sheet_name, ContextCompat.getColor(getContext(), selectedPosition == holder.getAdapterPosition()?R.color.arc23 : R.color.arc_temp ))
                .getView(R.id.tv_sheet_name).setBackgroundColor(ContextCompat.getColor(getContext(), selectedPosition == holder.getAdapterPosition()?R.color.white : R.color.arc_bg));
    }

    /**
     * Rebinds every row, so the old mark is cleared as well; a position outside the data marks no
     * row.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }
}
