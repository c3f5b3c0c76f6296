package com.zenratra.booking.data;

/**
 * A cafe table of a hall; ColumnNum and RowNum are its 1-based cell on the hall map.
 */
public class Table {
    long ind;
    int columnNum;
    int rowNum;
    String name;
    int personCount;
    long hallInd;

    public Table(long ind, int columnNum, int rowNum, String name, int personCount, long hallInd) {
        this.ind = ind;
        this.columnNum = columnNum;
        this.rowNum = rowNum;
        this.name = name;
        this.personCount = personCount;
        this.hallInd = hallInd;
    }

    public long getInd() {
        return ind;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public int getRowNum() {
        return rowNum;
    }

    public String getName() {
        return name;
    }

    public int getPersonCount() {
        return personCount;
    }

    public long getHallInd() {
        return hallInd;
    }
}
