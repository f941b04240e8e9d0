package com.bin.david.form.data.table;

import com.bin.david.form.data.format.IFormat;
import com.bin.david.form.data.format.draw.IDrawFormat;

/**
 * Stands in for the SmartTable library, which is not served here: a table's name, its column
 * titles and its cells, held as data[column][row].
 */
public class ArrayTableData<T> {

    private final String tableName;
    private final String[] titleNames;
    private final T[][] data;
    private IFormat<T> format;

    private ArrayTableData(String tableName, String[] titleNames, T[][] data) {
        this.tableName = tableName;
        this.titleNames = titleNames;
        this.data = data;
    }

    /**
     * The stand-in draws every cell as its text, so drawFormat is not kept.
     */
    public static <T> ArrayTableData<T> create(String tableName, String[] titleNames, T[][] data,
                                               IDrawFormat<T> drawFormat) {
        return new ArrayTableData<>(tableName, titleNames, data);
    }

    public void setFormat(IFormat<T> format) {
        this.format = format;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getTitleNames() {
        return titleNames;
    }

    public T[][] getData() {
        return data;
    }

    /**
     * The text of one cell: what the format gives, or String.valueOf(t) when no format is set.
     */
    public String format(T t) {
        return format != null ? format.format(t) : String.valueOf(t);
    }
}
