/*
 * Maps the fields of a RealmHistoryItem onto one row of the "class_RealmHistoryItem" table. Each
 * accessor looks up the column index by class and field name in Realm.columnIndices, then reads or
 * writes the inherited row. Static helpers create or check that table's schema, fill an object
 * from a JSONObject or a streaming JsonReader through the setters, and copy an unmanaged object
 * into a new managed row. equals and hashCode use the realm path, table name and row index, not
 * the field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.persistance.RealmHistoryItem;

@SuppressWarnings("all")
public class RealmHistoryItemRealmProxy extends RealmHistoryItem {
    @Override
    public long getTime() {
        // Every accessor calls checkIfValid on the realm before the column lookup and the row
        // access.
        realm.checkIfValid();
        // The column index is looked up by class name and then by field name on every call. time
        // sits in an INTEGER column and is read back as a long.
        return (long) row.getLong(Realm.columnIndices.get("RealmHistoryItem").get("time"));
    }

    @Override
    public void setTime(long value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("RealmHistoryItem").get("time"), (long) value);
    }

    @Override
    public String getIdentifier() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("RealmHistoryItem").get("identifier"));
    }

    @Override
    public void setIdentifier(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmHistoryItem").get("identifier"), value);
    }

    @Override
    public int getType() {
        realm.checkIfValid();
        // type is stored in a 64-bit integer column and narrowed to int on read. Values written
        // through setType come from an int, so they fit.
        return (int) row.getLong(Realm.columnIndices.get("RealmHistoryItem").get("type"));
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("RealmHistoryItem").get("type"), (long) value);
    }

    @Override
    public String getJsonOther() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("RealmHistoryItem").get("jsonOther"));
    }

    @Override
    public void setJsonOther(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmHistoryItem").get("jsonOther"), value);
    }

    /**
     * The table and its columns are created only when the table is absent. An existing table is
     * returned as it is, and its schema is checked only by validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_RealmHistoryItem")) {
            Table table = transaction.getTable("class_RealmHistoryItem");
            // Columns are added in the order time, identifier, type, jsonOther, and this order
            // matches getFieldNames.
            table.addColumn(ColumnType.INTEGER, "time");
            table.addColumn(ColumnType.STRING, "identifier");
            table.addColumn(ColumnType.INTEGER, "type");
            table.addColumn(ColumnType.STRING, "jsonOther");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_RealmHistoryItem");
    }

    /**
     * If the table does not exist, the method returns without checking or throwing.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if(transaction.hasTable("class_RealmHistoryItem")) {
            Table table = transaction.getTable("class_RealmHistoryItem");
            // Exactly four columns are required, so an extra column fails here just as a missing
            // one does.
            if(table.getColumnCount() != 4) {
                throw new IllegalStateException("Column count does not match");
            }
            // The columns are gathered into a name-to-type map so each expected column is checked
            // by name, whatever its position.
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for(long i = 0; i < 4; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if(!columnTypes.containsKey("time")) {
                throw new IllegalStateException("Missing column 'time'");
            }
            if(columnTypes.get("time") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'long' for column 'time'");
            }

            if(!columnTypes.containsKey("identifier")) {
                throw new IllegalStateException("Missing column 'identifier'");
            }
            if(columnTypes.get("identifier") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'identifier'");
            }

            if(!columnTypes.containsKey("type")) {
                throw new IllegalStateException("Missing column 'type'");
            }
            if(columnTypes.get("type") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'type'");
            }

            if(!columnTypes.containsKey("jsonOther")) {
                throw new IllegalStateException("Missing column 'jsonOther'");
            }
            if(columnTypes.get("jsonOther") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'jsonOther'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("time", "identifier", "type", "jsonOther");
    }

    /**
     * Only keys present in the JSON are applied, and absent keys leave the field unchanged. For
     * example, {"time":5} sets time to 5 and leaves identifier, type and jsonOther as they were.
     */
    public static void populateUsingJsonObject(RealmHistoryItem obj, JSONObject json) throws JSONException {
        Realm realm = obj.realm;
        if (json.has("time")) {
            obj.setTime((long) json.getLong("time"));
        }
        if (json.has("identifier")) {
            obj.setIdentifier((String) json.getString("identifier"));
        }
        if (json.has("type")) {
            obj.setType((int) json.getInt("type"));
        }
        if (json.has("jsonOther")) {
            obj.setJsonOther((String) json.getString("jsonOther"));
        }
    }

    /**
     * Reads exactly one JSON object from the reader. Unknown keys, and known keys whose value is
     * null, fall to skipValue. For example, {"type":null} makes peek return NULL, so the null is
     * consumed and type stays unchanged.
     */
    public static void populateUsingJsonStream(RealmHistoryItem obj, JsonReader reader) throws IOException {
        Realm realm = obj.realm;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("time") && reader.peek() != JsonToken.NULL) {
                obj.setTime((long) reader.nextLong());
            }
            else if (name.equals("identifier") && reader.peek() != JsonToken.NULL) {
                obj.setIdentifier((String) reader.nextString());
            }
            else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                obj.setType((int) reader.nextInt());
            }
            else if (name.equals("jsonOther") && reader.peek() != JsonToken.NULL) {
                obj.setJsonOther((String) reader.nextString());
            }
            else {
                // Skipping the value keeps the reader aligned on the next name, so endObject can
                // close the object.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * This delegates to copy, so each call creates a new row.
     */
    public static RealmHistoryItem copyOrUpdate(Realm realm, RealmHistoryItem object, boolean update) {
        return copy(realm, object, false);
    }

    public static RealmHistoryItem copy(Realm realm, RealmHistoryItem newObj, boolean update) {
        // createObject adds a new row first, and each field is then written through the managed
        // setters of the returned object.
        RealmHistoryItem realmObj = realm.createObject(RealmHistoryItem.class);
        realmObj.setTime(newObj.getTime());
        // A null identifier is stored as an empty string, and jsonOther below gets the same
        // treatment.
        realmObj.setIdentifier(newObj.getIdentifier() != null ? newObj.getIdentifier() : "");
        realmObj.setType(newObj.getType());
        realmObj.setJsonOther(newObj.getJsonOther() != null ? newObj.getJsonOther() : "");
        return realmObj;
    }

    /**
     * Writes the values of newObj into an already managed object, with the same null handling as
     * copy, and adds no row.
     */
    static RealmHistoryItem update(Realm realm, RealmHistoryItem realmObj, RealmHistoryItem newObj) {
        realmObj.setTime(newObj.getTime());
        realmObj.setIdentifier(newObj.getIdentifier() != null ? newObj.getIdentifier() : "");
        realmObj.setType(newObj.getType());
        realmObj.setJsonOther(newObj.getJsonOther() != null ? newObj.getJsonOther() : "");
        return realmObj;
    }

    @Override
    public String toString() {
        // An invalid object is reported without calling the getters.
        if (!isValid()) return "Invalid object";
        // For example, with time 5, identifier a, type 1 and jsonOther x, the result is
        // RealmHistoryItem = [{time:5},{identifier:a},{type:1},{jsonOther:x}].
        StringBuilder stringBuilder = new StringBuilder("RealmHistoryItem = [");
        stringBuilder.append("{time:");
        stringBuilder.append(getTime());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{identifier:");
        stringBuilder.append(getIdentifier());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{jsonOther:");
        stringBuilder.append(getJsonOther());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // The hash mixes the realm path, the table name and the row index, the same three values
        // equals compares, so equal proxies hash alike.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The 64-bit row index is folded into an int by XORing its high and low halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the runtime classes must match, only another proxy of this class can be equal,
        // and an unmanaged RealmHistoryItem never is.
        if (o == null || getClass() != o.getClass()) return false;

        RealmHistoryItemRealmProxy aRealmObject = (RealmHistoryItemRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRealmObject.realm.getPath();
        // Two proxies are equal when they share the realm path, the table name and the row index.
        // The field values are not compared.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;;

        String tableName = row.getTable().getName();
        String otherTableName = aRealmObject.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;;

        if (row.getIndex() != aRealmObject.row.getIndex()) return false;

        return true;
    }

}
