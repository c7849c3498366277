/*
 * Fills one text view with the app name and, on a second line, the version label followed by the
 * installed package's version name.
 */
package de.ralteto.rgbled.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.ralteto.rgbled.le.R;

/**
 * Shows the app's name and version.
 */
public class ImprintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imprint);
        // Stays empty if the lookup fails, so the label then shows with nothing after it.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView imprintText = findViewById(R.id.imprint_text);
        imprintText.setText(getString(R.string.app_name) + "\n" + getString(R.string.Version) + version);
    }
}
