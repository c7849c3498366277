/*
 * Shows the splash screen, checks for root by running su on a background thread and then passes
 * control to ListOfControllers. The answer is posted back through handler to the main thread and
 * ignored if the activity is already finishing or destroyed. A root warning appears while the
 * "root_check" preference is unset; accepting it stores the flag, so later launches skip straight
 * to the three-second delay. onDestroy clears handler, dropping both the posted answer and the
 * delayed switch.
 */
package de.ralteto.rgbled.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.device.ConnectionSource;
import de.ralteto.rgbled.le.R;

import java.io.DataOutputStream;

public class SplashScreen extends AppCompatActivity implements ConnectionSource {

    SharedPreferences prefs;
    Handler handler;

    /**
     * Counts the device as rooted when su can be started and waitFor returns; the exit code is not
     * read, so any su that runs gives true. If exec or a write throws, the result is false. Errors
     * from close and destroy are ignored.
     */
    public boolean isRooted() {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("touch /data/roottest.txt" + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) os.close();
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        prefs = getSharedPreferences("Root_checkSave", MODE_PRIVATE);
        handler = new Handler();

        // su may wait for the user (a superuser prompt), so the check runs off the UI thread and
        // its answer comes back through handler, unless the splash has gone by then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean rooted = isRooted();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // True once the user accepted the warning on an earlier launch.
                        boolean savedRooted = prefs.getBoolean("root_check", false);

                        // Rooted and never accepted leads to the warning; not rooted, or already
                        // accepted, leads to the delayed switch.
                        if (rooted && !savedRooted) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this, R.style.DialogTheme);
                            builder.setTitle(R.string.Security_warning);
                            builder.setMessage(R.string.root_enabled);
                            // Not cancelable, so the user has to pick: No closes the app, Yes
                            // saves root_check and continues to the controller list.
                            builder.setCancelable(false);
                            builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // commit writes synchronously, so the flag is stored before
                                    // this activity finishes.
                                    prefs.edit().putBoolean("root_check", true).commit();
                                    startActivity(new Intent(SplashScreen.this, ListOfControllers.class));
                                    finish();
                                }
                            });
                            builder.show();
                        } else {
                            // Keeps the splash on screen for 3000 ms; the delayed runnable is
                            // removed in onDestroy if the splash is gone sooner.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(SplashScreen.this, ListOfControllers.class));
                                    finish();
                                }
                            }, 3000L);
                        }
                    }
                });
            }
        }, "root check").start();
    }

    /**
     * Drops the pending switch to the controller list and a root check answer already posted, so
     * neither acts for a splash that has gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
