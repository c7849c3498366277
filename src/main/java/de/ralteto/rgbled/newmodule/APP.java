/*
 * Application subclass that, on start, publishes itself and its base context as statics and
 * decodes the shared reply constants. It also tracks activity lifecycles, creates the main Handler
 * and starts the socket module's UDP side. It sets up key storage and a "test_connect" preferences
 * file whose "tcp" entry holds a saved value. exitApp clears the handler, unregisters the tracker
 * and ends the process.
 */
package de.ralteto.rgbled.newmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.multidex.MultiDex;

import app.keystore.KeyStoreCipher;
import app.keystore.PreferenceStorage;
import cn.calvito.socketmodule.SocketApp;
import cn.calvito.socketmodule.SocketFacade;
import cn.calvito.socketmodule.xxdata.AESInfo;

public class APP extends SocketApp {

    public static Context appContext;
    public ActivityTracker activityTracker;
    public KeyStoreCipher keyStoreCipher;
    public static APP instance2;
    private PreferenceStorage preferenceStorage;
    private static Handler mainHandler;
    private SharedPreferences prefs;
    public AESInfo aesInfo2;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public void exitApp() {
        this.mainHandler.removeCallbacksAndMessages(null);
        unregisterActivityLifecycleCallbacks(this.activityTracker);
        System.exit(0);
    }

    public void onMessage(String paramString) {
    }

    protected void attachBaseContext(Context paramContext) {
        super.attachBaseContext(paramContext);
        MultiDex.install(this);
    }

    public String getSavedTcp() {
        // Returns an empty string when nothing was saved or after clearSavedTcp.
        return this.prefs.getString("tcp", "");
    }

    public void clearSavedTcp() {
        // commit writes synchronously, and storing "" makes getSavedTcp return the same result as
        // for a missing key.
        this.prefs.edit().putString("tcp", "").commit();
    }

    public void onCreate() {
        super.onCreate();
        instance2 = this;
        aesInfo2 = aesInfo;
        // Runs before the rest of the setup here so the role names in EncodedStrings hold decoded
        // values.
        EncodedStrings.initConstants();
        appContext = getBaseContext();
        this.activityTracker = new ActivityTracker();
        mainHandler = new Handler();
        registerActivityLifecycleCallbacks(this.activityTracker);
        SocketFacade.getInstance().startUdp(3353, 3343);
        this.preferenceStorage = new PreferenceStorage(getApplicationContext());
        this.keyStoreCipher = new KeyStoreCipher(getApplicationContext(), this.preferenceStorage);
        // Relies on instance2 having been assigned earlier in this method.
        this.prefs = instance2.getSharedPreferences("test_connect", Context.MODE_PRIVATE);
    }
}
