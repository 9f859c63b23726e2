/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm.internal;

/**
 * One row of a Table. A removed row keeps its values, so objects read earlier stay readable, but
 * it is no longer attached.
 */
public class Row {
    private final Table table;
    final Object[] values;
    boolean attached = true;

    Row(Table table, Object[] values) {
        this.table = table;
        this.values = values;
    }

    public long getLong(long columnIndex) {
        return (Long) values[(int) columnIndex];
    }

    public void setLong(long columnIndex, long value) {
        set((int) columnIndex, value);
    }

    public String getString(long columnIndex) {
        return (String) values[(int) columnIndex];
    }

    public void setString(long columnIndex, String value) {
        set((int) columnIndex, value);
    }

    public Table getTable() {
        return table;
    }

    /**
     * Position in the table, or -1 once removed.
     */
    public long getIndex() {
        return table.indexOf(this);
    }

    public boolean isAttached() {
        return attached;
    }

    private void set(final int column, Object value) {
        final Object old = values[column];
        table.group.log(() -> values[column] = old);
        values[column] = value;
    }
}
