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

import se.dw.rocketlauncher.persistance.RealmString;

/**
 * Proxy over one row of table "class_RealmString". Each accessor checks the Realm first, then
 * resolves the column index by class name and field name on every call.
 */
@SuppressWarnings("all")
public class RealmStringRealmProxy extends RealmString {
    @Override
    public String getIdentifier() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("RealmString").get("identifier"));
    }

    @Override
    public void setIdentifier(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmString").get("identifier"), value);
    }

    @Override
    public String getItem() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("RealmString").get("item"));
    }

    @Override
    public void setItem(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("RealmString").get("item"), value);
    }

    @Override
    public int getType() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("RealmString").get("type"));
    }

    @Override
    public void setType(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("RealmString").get("type"), (long) value);
    }

    @Override
    public int getClickCount() {
        realm.checkIfValid();
        return (int) row.getLong(Realm.columnIndices.get("RealmString").get("clickCount"));
    }

    @Override
    public void setClickCount(int value) {
        realm.checkIfValid();
        row.setLong(Realm.columnIndices.get("RealmString").get("clickCount"), (long) value);
    }

    /**
     * Creates the table and its four columns only when it is absent; an existing table is returned
     * as is. The order of the addColumn calls fixes column indices 0 to 3.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if(!transaction.hasTable("class_RealmString")) {
            Table table = transaction.getTable("class_RealmString");
            table.addColumn(ColumnType.STRING, "identifier");
            table.addColumn(ColumnType.STRING, "item");
            table.addColumn(ColumnType.INTEGER, "type");
            table.addColumn(ColumnType.INTEGER, "clickCount");
            table.setPrimaryKey("");
            return table;
        }
        return transaction.getTable("class_RealmString");
    }

    /**
     * A missing table passes without error. An existing table must have exactly four columns with
     * these names and types.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if(transaction.hasTable("class_RealmString")) {
            Table table = transaction.getTable("class_RealmString");
            if(table.getColumnCount() != 4) {
                throw new IllegalStateException("Column count does not match");
            }
            Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
            for(long i = 0; i < 4; i++) {
                columnTypes.put(table.getColumnName(i), table.getColumnType(i));
            }

            if(!columnTypes.containsKey("identifier")) {
                throw new IllegalStateException("Missing column 'identifier'");
            }
            if(columnTypes.get("identifier") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'identifier'");
            }

            if(!columnTypes.containsKey("item")) {
                throw new IllegalStateException("Missing column 'item'");
            }
            if(columnTypes.get("item") != ColumnType.STRING) {
                throw new IllegalStateException("Invalid type 'String' for column 'item'");
            }

            if(!columnTypes.containsKey("type")) {
                throw new IllegalStateException("Missing column 'type'");
            }
            if(columnTypes.get("type") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'type'");
            }

            if(!columnTypes.containsKey("clickCount")) {
                throw new IllegalStateException("Missing column 'clickCount'");
            }
            if(columnTypes.get("clickCount") != ColumnType.INTEGER) {
                throw new IllegalStateException("Invalid type 'int' for column 'clickCount'");
            }
        }
    }

    public static List<String> getFieldNames() {
        return Arrays.asList("identifier", "item", "type", "clickCount");
    }

    /**
     * Only keys present in the JSON are written; absent keys leave the current field value
     * unchanged.
     */
    public static void populateUsingJsonObject(RealmString obj, JSONObject json) throws JSONException {
        Realm realm = obj.realm;
        if (json.has("identifier")) {
            obj.setIdentifier((String) json.getString("identifier"));
        }
        if (json.has("item")) {
            obj.setItem((String) json.getString("item"));
        }
        if (json.has("type")) {
            obj.setType((int) json.getInt("type"));
        }
        if (json.has("clickCount")) {
            obj.setClickCount((int) json.getInt("clickCount"));
        }
    }

    /**
     * Reads the whole object, braces included. A null value or an unknown name falls through to
     * skipValue, so that field keeps its current value.
     */
    public static void populateUsingJsonStream(RealmString obj, JsonReader reader) throws IOException {
        Realm realm = obj.realm;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("identifier") && reader.peek() != JsonToken.NULL) {
                obj.setIdentifier((String) reader.nextString());
            }
            else if (name.equals("item") && reader.peek() != JsonToken.NULL) {
                obj.setItem((String) reader.nextString());
            }
            else if (name.equals("type") && reader.peek() != JsonToken.NULL) {
                obj.setType((int) reader.nextInt());
            }
            else if (name.equals("clickCount") && reader.peek() != JsonToken.NULL) {
                obj.setClickCount((int) reader.nextInt());
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static RealmString copyOrUpdate(Realm realm, RealmString object, boolean update) {
        return copy(realm, object, false);
    }

    /**
     * Always creates a new row; the update flag is not read here. Null strings are stored as "".
     */
    public static RealmString copy(Realm realm, RealmString newObj, boolean update) {
        RealmString realmObj = realm.createObject(RealmString.class);
        realmObj.setIdentifier(newObj.getIdentifier() != null ? newObj.getIdentifier() : "");
        realmObj.setItem(newObj.getItem() != null ? newObj.getItem() : "");
        realmObj.setType(newObj.getType());
        realmObj.setClickCount(newObj.getClickCount());
        return realmObj;
    }

    /**
     * Overwrites every field of the existing row; null strings become "".
     */
    static RealmString update(Realm realm, RealmString realmObj, RealmString newObj) {
        realmObj.setIdentifier(newObj.getIdentifier() != null ? newObj.getIdentifier() : "");
        realmObj.setItem(newObj.getItem() != null ? newObj.getItem() : "");
        realmObj.setType(newObj.getType());
        realmObj.setClickCount(newObj.getClickCount());
        return realmObj;
    }

    @Override
    public String toString() {
        if (!isValid()) return "Invalid object";
        StringBuilder stringBuilder = new StringBuilder("RealmString = [");
        stringBuilder.append("{identifier:");
        stringBuilder.append(getIdentifier());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{item:");
        stringBuilder.append(getItem());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{type:");
        stringBuilder.append(getType());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{clickCount:");
        stringBuilder.append(getClickCount());
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Identity is the Realm path, table name and row index, not field values.
     */
    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RealmStringRealmProxy aRealmObject = (RealmStringRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aRealmObject.realm.getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;;

        String tableName = row.getTable().getName();
        String otherTableName = aRealmObject.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;;

        if (row.getIndex() != aRealmObject.row.getIndex()) return false;

        return true;
    }

}
