package com.bin.david.form.data.format;

/**
 * Stands in for the SmartTable library, which is not served here: turns a cell into the text
 * the table shows.
 */
public interface IFormat<T> {

    String format(T t);
}
