/*
 * Starts the app with one saved controller, checks that the list's first row shows its name, then
 * connects by tapping that row and checks that info holds the controller's MAC and address.
 */
package de.ralteto.rgbled.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import de.ralteto.rgbled.le.R;

import org.junit.Test;

import standin.AppJourney;

public class AppLaunchTest extends AppJourney {

    @Test
    public void launcherLeadsToTheListAndATapConnects() {
        saveController(lan);
        ListOfControllers list = startApp();
        ListView rows = list.findViewById(R.id.lv_rgb_devices);
        assertEquals(lan.name, rows.getItemAtPosition(0).toString());
        AutomaticMode automatic = connectThroughList(list, lan);
        assertEquals(lan.mac, info.getMac());
        assertEquals(lan.host, info.getIp());
    }
}
