package se.dw.rocketlauncher.com;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.dw.rocketlauncher.App;

public class    OkClient {

    OkHttpClient client = new OkHttpClient();

    /**
     * Returns the url of the first entry in the reply's "icons" array. Returns null if the request
     * fails, the reply is not JSON, or the array is missing or empty. The call blocks on the
     * network, so it must not run on the main thread.
     * The service address is the "iconservice" preference, by default the public service.
     */
    public Uri getBestIcon(String url) {
        Request request = new Request.Builder()
                .url(App.get().getSharedPreferences().getString("iconservice", "https://icons.better-idea.org/")+"allicons.json?pretty=true&url="+Uri.encode(url))
                .build();
        Response response = null;
        String clearbit=null;

        try {
            response = client.newCall(request).execute();

            String jsonData = response.body().string();
            JSONObject Jobject = new JSONObject(jsonData);

            JSONArray Jarray = Jobject.getJSONArray("icons");
            for (int j=0;j<1;j++){ // only the first icon is used
                JSONObject e = Jarray.getJSONObject(j);

                clearbit = e.getString("url");

            }


        } catch (IOException ex) {
            ex.printStackTrace();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (clearbit == null)
            return null;
        else
            return Uri.parse(clearbit);
    }
}
