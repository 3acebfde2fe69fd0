/*
 * Wraps an Android Cursor so reads and moves return null, a default or nothing when the cursor or
 * column is missing. Callers typically call moveToFirst, loop while hasRows reading columns and
 * calling moveToNext, then close.
 */
package com.up.ads.analysis.db;

import android.database.Cursor;

public class CursorWrapper {
    private Cursor cursor;

    /**
     * True only while a cursor is set, open and not past the last row; any error closes the
     * wrapper and rethrows it unchecked.
     */
    public boolean hasRows() {
        try {
            return null != this.cursor && !this.cursor.isClosed() && !this.cursor.isAfterLast();
        } catch (Throwable t) {
            this.close();
            throw new RuntimeException(t);
        }
    }

    /**
     * Can be called repeatedly: the field is cleared even if closing throws, so later reads see no
     * cursor.
     */
    public void close() {
        if (cursor != null) {
            try {
                if (!this.cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            } finally {
                cursor = null;
            }
        }
    }

    /**
     * Returns -1 when the cursor is unset or the column is absent, so that case looks the same as
     * a stored -1.
     */
    public int getInt(String columnName) {
        return this.getIntOrDefault(columnName, -1);
    }

    public String getStringByName(String name) {
        if (this.cursor != null && name != null) {
            int columnIndex = this.cursor.getColumnIndex(name);
            if (columnIndex >= 0) {
                return this.cursor.getString(columnIndex);
            }
        }
        return null;
    }

    public int getIntOrDefault(String name, int defaultValue) {
        if (this.cursor != null && name != null) {
            int columnIndex = this.cursor.getColumnIndex(name);
            if (columnIndex >= 0) {
                return this.cursor.getInt(columnIndex);
            }
        }
        return defaultValue;
    }

    public int getIntAt(int index, int defaultValue) {
        return this.cursor != null && index >= 0 && index < this.cursor.getColumnCount() ? this.cursor.getInt(index) : defaultValue;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public void moveToFirst() {
        if (this.cursor != null) {
            this.cursor.moveToFirst();
        }
    }

    public void moveToNext() {
        if (this.cursor != null) {
            this.cursor.moveToNext();
        }
    }

}
