/*
 * Value holder for one hall: the constructor stores its index, name, grid size in columns and
 * rows, and its table list, and the getters return them unchanged.
 */
package com.zenratra.booking.data;

import java.util.List;

/**
 * A hall of ColumnCount x RowCount map cells; getTables returns the live list Repo fills.
 */
public class Hall {
    long ind;
    String name;
    int columnCount;
    int rowCount;
    List<Table> tables;

    public Hall(long ind, String name, int columnCount, int rowCount, List<Table> tables) {
        this.ind = ind;
        this.name = name;
        this.columnCount = columnCount;
        this.rowCount = rowCount;
        // The list reference is stored as passed, with no copy and no null check.
        this.tables = tables;
    }

    public long getInd() {
        return ind;
    }

    public String getName() {
        return name;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<Table> getTables() {
        return tables;
    }
}
