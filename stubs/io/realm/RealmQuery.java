/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions on one model's table, all of which a row must meet; they are checked when a find
 * method runs.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private Predicate<Row> filter = row -> true;

    RealmQuery(Realm realm, Class<E> clazz, Table table) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        long column = table.getColumnIndex(fieldName);
        filter = filter.and(row -> Objects.equals(value, row.getString(column)));
        return this;
    }

    /**
     * Both ends are included.
     */
    public RealmQuery<E> between(String fieldName, long from, long to) {
        long column = table.getColumnIndex(fieldName);
        filter = filter.and(row -> row.getLong(column) >= from && row.getLong(column) <= to);
        return this;
    }

    /**
     * Matching rows in table order.
     */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        List<Row> rows = table.getRows();
        rows.removeIf(filter.negate());
        return new RealmResults<E>(realm, clazz, table, rows);
    }

    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        RealmResults<E> results = findAll();
        results.sort(fieldName, sortAscending);
        return results;
    }

    /**
     * The first match in table order, or null when nothing matches.
     */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }
}
