/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A named table of rows held in memory; the ImplicitTransaction that owns it writes it to disk.
 */
public class Table {
    final ImplicitTransaction group;
    private final String name;
    private final List<String> columnNames = new ArrayList<>();
    private final List<ColumnType> columnTypes = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    Table(ImplicitTransaction group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Columns are added to an empty table only (by the proxies' initTable).
     */
    public long addColumn(ColumnType type, String name) {
        columnNames.add(name);
        columnTypes.add(type);
        return columnNames.size() - 1;
    }

    /**
     * The models have no primary key, which "" stands for.
     */
    public void setPrimaryKey(String columnName) {
        if (columnName.length() > 0) {
            throw new UnsupportedOperationException("Primary keys are not supported: " + columnName);
        }
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    /**
     * -1 when the table has no such column.
     */
    public long getColumnIndex(String columnName) {
        return columnNames.indexOf(columnName);
    }

    /**
     * Appends a row of default values (0 and "") and returns its index.
     */
    public synchronized long addEmptyRow() {
        Object[] values = new Object[columnTypes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = columnTypes.get(i) == ColumnType.INTEGER ? (Object) 0L : "";
        }
        final Row row = new Row(this, values);
        rows.add(row);
        group.log(() -> detach(row));
        return rows.size() - 1;
    }

    public synchronized Row getRow(long index) {
        return rows.get((int) index);
    }

    public synchronized void remove(long index) {
        final int position = (int) index;
        final Row row = rows.get(position);
        detach(row);
        group.log(() -> attach(position, row));
    }

    /**
     * A copy of the current rows, safe to use while other threads change the table.
     */
    public synchronized List<Row> getRows() {
        return new ArrayList<>(rows);
    }

    synchronized long indexOf(Row row) {
        return rows.indexOf(row);
    }

    synchronized void attach(int index, Row row) {
        rows.add(index, row);
        row.attached = true;
    }

    private synchronized void detach(Row row) {
        rows.remove(row);
        row.attached = false;
    }
}
