package se.dw.rocketlauncher.persistance;

import io.realm.RealmObject;

/**
 * One stored launch item: its identifier, the item saved as JSON text, its type code (0 app,
 * 2 contact, 3 shortcut) and a click count.
 */
public class RealmString extends RealmObject {

    private String identifier;
    private String item;
    private int type;
    private int clickCount;

    public RealmString() {
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getClickCount() {
        return clickCount;
    }

    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }
}
