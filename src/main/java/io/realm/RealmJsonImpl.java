/*
 * Routes JSON population to the generated proxy of the model class. A managed object, one with
 * realm set, is a proxy subclass, so the name of its superclass is used. Otherwise the name of its
 * own class is used. RealmHistoryItem and RealmString are matched, and any other class raises a
 * RealmException.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.persistance.RealmHistoryItem;
import se.dw.rocketlauncher.persistance.RealmString;

class RealmJsonImpl implements RealmJson {

    @Override
        public <E extends RealmObject> void populateUsingJsonObject(E obj, JSONObject json)
            throws JSONException {
        // For example, a managed RealmHistoryItemRealmProxy resolves to its superclass
        // RealmHistoryItem, while an unmanaged RealmHistoryItem resolves to its own name.
        String className = obj.realm != null ? obj.getClass().getSuperclass().getName() : obj.getClass().getName();

        if (className.equals(RealmHistoryItem.class.getName())) {
            RealmHistoryItemRealmProxy.populateUsingJsonObject((RealmHistoryItem) obj, json);
        }
        else if (className.equals(RealmString.class.getName())) {
            RealmStringRealmProxy.populateUsingJsonObject((RealmString) obj, json);
        }
        else {
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }

    @Override
        public <E extends RealmObject> void populateUsingJsonStream(E obj, JsonReader reader)
            throws IOException {
        // The class name is resolved the same way as in populateUsingJsonObject before the stream
        // is dispatched.
        String className = obj.realm != null ? obj.getClass().getSuperclass().getName() : obj.getClass().getName();

        if (className.equals(RealmHistoryItem.class.getName())) {
            RealmHistoryItemRealmProxy.populateUsingJsonStream((RealmHistoryItem) obj, reader);
        }
        else if (className.equals(RealmString.class.getName())) {
            RealmStringRealmProxy.populateUsingJsonStream((RealmString) obj, reader);
        }
        else {
            // A class with no matching branch fails before the reader is touched.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }
    }
}
