/*
 * Keeps one JSON object as a string under the key "value" in private SharedPreferences; load
 * parses it back, and save overwrites it with commit, which writes synchronously, so a later load
 * sees it.
 */
package co.evrevik.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object kept in the app's private SharedPreferences of the given name. */
final class LoginStore {
  final SharedPreferences preferences;
  LoginStore(Context context, String name) { preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE); }

  /** Null before the first save. */
  JSONObject load() throws JSONException {
    String saved = preferences.getString("value", null);
    // A stored string that is not valid JSON makes the JSONObject constructor throw JSONException.
    return saved == null ? null : new JSONObject(saved);
  }

  void save(JSONObject value) { preferences.edit().putString("value", value.toString()).commit(); }
}
