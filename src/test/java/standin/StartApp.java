/*
 * Resolves the launcher intent to SplashScreen, then walks through startApp to the controller
 * list. It prints the list's visible texts in view-tree order and checks the first row, since no
 * controller was saved before the start.
 */
package standin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ralteto.rgbled.activity.ListOfControllers;
import de.ralteto.rgbled.activity.SplashScreen;
import de.ralteto.rgbled.le.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app (README: "Start the app"): with the stand-in controllers
 * running and the addresses pointing at this machine, it starts the manifest's launcher activity
 * as Android does, goes past the splash to the controller list and prints what that screen shows.
 */
public class StartApp extends AppJourney {

    @Test
    public void startsAtTheLauncherAndShowsTheControllerList() {
        // setPackage limits the resolution to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashScreen.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        ListOfControllers list = startApp();
        // A condition that is never true makes waitFor simply pause for 1 s before the screen is
        // printed.
        waitFor(() -> false, 1000);
        StringBuilder screen = new StringBuilder("Screen: ").append(list.getLocalClassName()).append('\n');
        print(list.findViewById(android.R.id.content), screen);
        System.out.println(screen);
        // With nothing saved, the first row holds the no_controller_added text.
        assertEquals(list.getString(R.string.no_controller_added),
                ((android.widget.ListView) list.findViewById(R.id.lv_rgb_devices)).getItemAtPosition(0).toString());
    }

    /**
     * Walks depth first, printing a view's text before its children's. A view that is not VISIBLE
     * is skipped with all its children, and empty texts are left out.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
