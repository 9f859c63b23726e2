/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm;

import android.content.Context;

import io.realm.exceptions.RealmException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A handle on the realm file files/default.realm. All instances of one path share one store of
 * tables in memory; each commit writes the whole store to the file, and the file is read again
 * when it was changed from outside (a restored backup). Write transactions of different
 * instances run one at a time, and a query waits for another thread's open write transaction.
 */
public final class Realm implements Closeable {
    private static final String DEFAULT_REALM_NAME = "default.realm";

    /**
     * Column index by field name, by model class simple name ("RealmHistoryItem").
     */
    public static final Map<String, Map<String, Long>> columnIndices = new ConcurrentHashMap<String, Map<String, Long>>();

    private static final Map<String, ImplicitTransaction> stores = new ConcurrentHashMap<String, ImplicitTransaction>();

    private final String path;
    private final ImplicitTransaction transaction;
    private boolean inTransaction;

    private Realm(String path, ImplicitTransaction transaction) {
        this.path = path;
        this.transaction = transaction;
    }

    public static Realm getInstance(Context context) {
        String path = new File(context.getFilesDir(), DEFAULT_REALM_NAME).getAbsolutePath();
        ImplicitTransaction store = stores.computeIfAbsent(path, p -> new ImplicitTransaction(new File(p)));
        try {
            store.refresh();
        } catch (IOException e) {
            throw new RealmException("Could not read " + path, e);
        }
        return new Realm(path, store);
    }

    /**
     * Deletes the file and forgets its store; instances still open become invalid.
     */
    public static boolean deleteRealmFile(Context context) {
        File file = new File(context.getFilesDir(), DEFAULT_REALM_NAME);
        stores.remove(file.getAbsolutePath());
        return !file.exists() || file.delete();
    }

    public String getPath() {
        return path;
    }

    /**
     * Objects stay readable after close(); only a deleted realm file makes them invalid.
     */
    public void checkIfValid() {
        if (stores.get(path) != transaction) {
            throw new IllegalStateException("The Realm file has been deleted: " + path);
        }
    }

    /**
     * Waits while another instance has a write transaction open.
     */
    public void beginTransaction() {
        checkIfValid();
        transaction.beginWrite();
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
        try {
            transaction.commit();
        } catch (IOException e) {
            throw new RealmException("Could not write " + path, e);
        }
    }

    public void cancelTransaction() {
        inTransaction = false;
        transaction.rollback();
    }

    /**
     * A transaction still open is rolled back; committed data is kept.
     */
    @Override
    public void close() {
        if (inTransaction) cancelTransaction();
    }

    /**
     * Adds a row of default values (0 and "") and returns its object; call it inside a transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        Table table = getTable(clazz);
        return get(clazz, table.getRow(table.addEmptyRow()));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        transaction.awaitCommitted();
        return new RealmQuery<E>(this, clazz, getTable(clazz));
    }

    /**
     * An instance of the model's generated proxy, io.realm.[Model]RealmProxy, bound to the row.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E get(Class<E> clazz, Row row) {
        try {
            E object = (E) proxyClass(clazz).getDeclaredConstructor().newInstance();
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create the proxy object for " + clazz.getName(), e);
        }
    }

    /**
     * The model's table, created by the proxy's static initTable when the realm lacks it.
     */
    private Table getTable(Class<? extends RealmObject> clazz) {
        String className = clazz.getSimpleName();
        Table table;
        try {
            synchronized (transaction) {
                table = (Table) proxyClass(clazz).getMethod("initTable", ImplicitTransaction.class).invoke(null, transaction);
            }
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not set up the table for " + clazz.getName(), e);
        }
        if (!columnIndices.containsKey(className)) {
            Map<String, Long> indices = new HashMap<String, Long>();
            for (long i = 0; i < table.getColumnCount(); i++) {
                indices.put(table.getColumnName(i), i);
            }
            columnIndices.put(className, indices);
        }
        return table;
    }

    private static Class<?> proxyClass(Class<? extends RealmObject> clazz) throws ClassNotFoundException {
        return Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy");
    }
}
