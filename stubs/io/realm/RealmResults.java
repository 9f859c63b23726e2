/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows a query matched, handed out as proxy objects bound to those rows.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<Row> rows;

    RealmResults(Realm realm, Class<E> clazz, Table table, List<Row> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return realm.get(clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * Throws IndexOutOfBoundsException when there are no results.
     */
    public E first() {
        return get(0);
    }

    /**
     * Sorts these results in place by an INTEGER or STRING field.
     */
    public void sort(String fieldName, boolean sortAscending) {
        long column = table.getColumnIndex(fieldName);
        Comparator<Row> order = table.getColumnType(column) == ColumnType.INTEGER
                ? Comparator.comparingLong((Row row) -> row.getLong(column))
                : Comparator.comparing((Row row) -> row.getString(column), Comparator.nullsFirst(Comparator.<String>naturalOrder()));
        Collections.sort(rows, sortAscending ? order : order.reversed());
    }

    /**
     * Deletes every object of these results from the Realm; call it inside a transaction.
     */
    @Override
    public void clear() {
        realm.checkIfValid();
        for (Row row : rows) {
            if (row.isAttached()) table.remove(row.getIndex());
        }
        rows.clear();
    }
}
