/*
 * Stores the wrapped AES key and the GCM IV as strings in the private "KEYSTORE_SETTING"
 * preferences file.
 */
package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStorage {

    private SharedPreferences prefs;

    public PreferenceStorage(Context context) {
        this.prefs = context.getSharedPreferences("KEYSTORE_SETTING", Context.MODE_PRIVATE);
    }

    private void putValue(String key, String value) {
        // apply writes to disk in the background, but later reads from the same preferences see
        // the new value.
        prefs.edit().putString(key, value).apply();
    }

    private String readValue(String key) {
        // A missing value reads as "", and KeyStoreCipher's constructor treats an empty key as a
        // reason to regenerate.
        return prefs.getString(key, "");
    }

    public String getAesKey() {
        return readValue("PREF_KEY_AES");
    }

    public void setAesKey(String value) {
        putValue("PREF_KEY_AES", value);
    }

    public String getIv() {
        return readValue("PREF_KEY_IV");
    }

    public void setIv(String value) {
        putValue("PREF_KEY_IV", value);
    }
}
