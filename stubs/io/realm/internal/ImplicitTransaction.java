/*
 * Stand-in for the Realm library (io.realm 0.8x API), written from the app's calls.
 */
package io.realm.internal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The store of one realm file, shared by every Realm instance of that path: its tables in memory,
 * the write lock, and the undo steps of the open write transaction.
 *
 * File format (DataOutputStream): int MAGIC, int table count, then per table: UTF name, int column
 * count, per column UTF type name and UTF column name, int row count, then per row and column a
 * long (INTEGER) or a boolean "not null" followed by int length and UTF-8 bytes (STRING).
 */
public class ImplicitTransaction {
    private static final int MAGIC = 0x524c4d31;

    private final File file;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final List<Runnable> undo = new ArrayList<>();
    // lastModified and length of the file when it was last read or written
    private volatile long fileModified;
    private volatile long fileLength;

    public ImplicitTransaction(File file) {
        this.file = file;
    }

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /**
     * Creates the table, without columns, when it is absent.
     */
    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * Reads the file again when it changed since it was last read or written here, for example
     * when a backup was copied over it. A missing file is an empty realm.
     */
    public void refresh() throws IOException {
        if (!fileChanged()) return;
        writeLock.lock();
        try {
            synchronized (this) {
                if (fileChanged()) load();
            }
        } finally {
            writeLock.unlock();
        }
    }

    public void beginWrite() {
        writeLock.lock();
    }

    /**
     * Writes every table to the file and ends the write transaction.
     */
    public void commit() throws IOException {
        try {
            save();
        } finally {
            undo.clear();
            writeLock.unlock();
        }
    }

    /**
     * Undoes the changes of the open write transaction, newest first, and ends it.
     */
    public void rollback() {
        for (int i = undo.size() - 1; i >= 0; i--) {
            undo.get(i).run();
        }
        undo.clear();
        writeLock.unlock();
    }

    /**
     * Waits while another thread has a write transaction open, so that a reader finds the committed
     * rows, as it would in a Realm.
     */
    public void awaitCommitted() {
        if (writeLock.isHeldByCurrentThread()) return;
        writeLock.lock();
        writeLock.unlock();
    }

    void log(Runnable undoStep) {
        if (writeLock.isHeldByCurrentThread()) undo.add(undoStep);
    }

    private boolean fileChanged() {
        return file.lastModified() != fileModified || file.length() != fileLength;
    }

    private void load() throws IOException {
        tables.clear();
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (in.readInt() != MAGIC) throw new IOException("Not a realm file: " + file);
                for (int t = in.readInt(); t > 0; t--) {
                    Table table = getTable(in.readUTF());
                    for (int c = in.readInt(); c > 0; c--) {
                        ColumnType type = ColumnType.valueOf(in.readUTF());
                        table.addColumn(type, in.readUTF());
                    }
                    int rowCount = in.readInt();
                    for (int r = 0; r < rowCount; r++) {
                        Object[] values = new Object[(int) table.getColumnCount()];
                        for (int c = 0; c < values.length; c++) {
                            if (table.getColumnType(c) == ColumnType.INTEGER) {
                                values[c] = in.readLong();
                            } else if (in.readBoolean()) {
                                byte[] bytes = new byte[in.readInt()];
                                in.readFully(bytes);
                                values[c] = new String(bytes, StandardCharsets.UTF_8);
                            }
                        }
                        table.attach(r, new Row(table, values));
                    }
                }
            } finally {
                in.close();
            }
        }
        fileModified = file.lastModified();
        fileLength = file.length();
    }

    /**
     * Writes to a temporary file first and renames it over the realm file, so a failed write
     * leaves the last commit in place.
     */
    private synchronized void save() throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(MAGIC);
            out.writeInt(tables.size());
            for (Table table : tables.values()) {
                out.writeUTF(table.getName());
                int columns = (int) table.getColumnCount();
                out.writeInt(columns);
                for (int c = 0; c < columns; c++) {
                    out.writeUTF(table.getColumnType(c).name());
                    out.writeUTF(table.getColumnName(c));
                }
                List<Row> rows = table.getRows();
                out.writeInt(rows.size());
                for (Row row : rows) {
                    for (int c = 0; c < columns; c++) {
                        if (table.getColumnType(c) == ColumnType.INTEGER) {
                            out.writeLong(row.getLong(c));
                        } else {
                            String value = row.getString(c);
                            out.writeBoolean(value != null);
                            if (value != null) {
                                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                                out.writeInt(bytes.length);
                                out.write(bytes);
                            }
                        }
                    }
                }
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("Could not replace " + file);
        fileModified = file.lastModified();
        fileLength = file.length();
    }
}
