/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm;

import io.realm.internal.Row;

/**
 * Base of the models. An object handed out by a Realm is a generated proxy whose accessors read
 * and write its row; a plainly constructed model has neither realm nor row.
 */
public abstract class RealmObject {
    protected Realm realm;
    protected Row row;

    /**
     * Deletes this object's row; call it inside a transaction.
     */
    public void removeFromRealm() {
        if (row == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.checkIfValid();
        row.getTable().remove(row.getIndex());
    }

    /**
     * False for an unmanaged object and for one whose row was removed.
     */
    public boolean isValid() {
        return row != null && row.isAttached();
    }
}
