package se.dw.rocketlauncher.persistance;

import io.realm.RealmObject;

/**
 * One launch: when it happened, which launch item, its type code, and optional extra JSON (for
 * example {"skip":true} for launches that should not count).
 */
public class RealmHistoryItem extends RealmObject {

    private long time;
    private String identifier;
    private int type;
    private String jsonOther;

    public RealmHistoryItem() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getJsonOther() {
        return jsonOther;
    }

    public void setJsonOther(String jsonOther) {
        this.jsonOther = jsonOther;
    }
}
