package standin;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cn.calvito.socketmodule.udp.WifiScanner;

import de.ralteto.rgbled.activity.AutomaticMode;
import de.ralteto.rgbled.activity.ListOfControllers;
import de.ralteto.rgbled.activity.SplashScreen;
import de.ralteto.rgbled.le.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's way into the app: the launcher screen, the controller list, and a tap on a saved
 * controller that connects and opens AutomaticMode.
 */
public abstract class AppJourney extends ControllerTestBase {

    /** Saves the controller as the add screens do: key its name, value "name,ip,mac". */
    protected void saveController(StandInController controller) {
        // commit writes synchronously, so the entry is stored before the list screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("saved_device", Context.MODE_PRIVATE).edit()
                .putString(controller.name, controller.name + "," + controller.host + "," + controller.mac).commit();
    }

    /** Launches the manifest's launcher screen; Yes on the root warning opens the list. */
    protected ListOfControllers startApp() {
        SplashScreen splash = open(SplashScreen.class, null);
        // The root check runs su on a thread of its own and answers through the main looper.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "root check".equals(t.getName())), 10000);
        // Runs the tasks posted to the main looper, so the warning dialog, if there is one, is
        // shown.
        Shadows.shadowOf(splash.getMainLooper()).idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        if (warning != null && warning.isShowing()) {
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(splash.getMainLooper()).idle();
        } else {
            // With no dialog showing, advances the main looper by 3 s so that tasks posted with a
            // delay run.
            Shadows.shadowOf(splash.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        }
        return follow(splash);
    }

    /** Taps the controller's row once the scan has found it; returns AutomaticMode once connected. */
    protected AutomaticMode connectThroughList(ListOfControllers list, StandInController controller) {
        // MACs are compared ignoring case, so a BSSID in lower case still matches.
        if (!waitFor(() -> WifiScanner.scanResults.stream().anyMatch(w -> controller.mac.equalsIgnoreCase(w.BSSID)), 5000)) {
            throw new AssertionError("the scan did not find " + controller.name);
        }
        ListView rows = list.findViewById(R.id.lv_rgb_devices);
        int row = 0;
        while (!controller.name.equals(rows.getItemAtPosition(row).toString())) row++;
        // performItemClick with the row's view, position and id calls the list's item listener as
        // a tap would.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        // Opening the next screen is the sign that the connection was made; it may take up to 10
        // s.
        if (!waitFor(() -> Shadows.shadowOf(list).peekNextStartedActivity() != null, 10000)) {
            throw new AssertionError("no screen opened after connecting to " + controller.name);
        }
        return follow(list);
    }
}
