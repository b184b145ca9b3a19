/*
 * Each event is logged at once, then sent from a new thread as one JSON body holding the name and
 * the parsed data, or JSON null when there is none; a failed send is only logged.
 */
package ru.wellerex.app;

import android.util.Log;

import org.json.JSONObject;

import ru.wellerex.app.geo.StoreKt;

/** Sends app events to the server's metrics endpoint, off the main thread. */
final class WellerexMetrics {

    private WellerexMetrics() { }

    static void event(String name, String json) {
        Log.i("WellerexMetrics", name + " " + json);
        new Thread(() -> {
            try {
                // Parsing json inside the try means malformed data is logged as "not sent" and
                // never throws out of the thread.
                JSONObject body = new JSONObject().put("event", name)
                        .put("data", json == null ? JSONObject.NULL : new JSONObject(json));
                StoreKt.httpPost("https://app.example/api/metrics", body.toString(), null);
            } catch (Exception e) {
                Log.w("WellerexMetrics", "not sent: " + name, e);
            }
        }).start();
    }
}
