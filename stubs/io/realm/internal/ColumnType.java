/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm.internal;

/**
 * The column kinds the models use: INTEGER holds a long (also int fields), STRING a String.
 */
public enum ColumnType {
    INTEGER,
    STRING
}
