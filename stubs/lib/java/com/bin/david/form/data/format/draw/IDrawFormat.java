package com.bin.david.form.data.format.draw;

/**
 * Stands in for the SmartTable library, which is not served here. The stand-in draws every cell
 * as its text, so this type has no members; callers pass null.
 */
public interface IDrawFormat<T> {
}
