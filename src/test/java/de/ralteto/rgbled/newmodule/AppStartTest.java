package de.ralteto.rgbled.newmodule;

import static org.junit.Assert.assertSame;

import de.ralteto.rgbled.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {
    @Test
    public void one() {
        assertSame(APP.instance2, RuntimeEnvironment.getApplication());
    }

    @Test
    public void two() {
        assertSame(APP.instance2, RuntimeEnvironment.getApplication());
    }
    @Test
    public void three() {
        assertSame(APP.instance2, RuntimeEnvironment.getApplication());
    }
}
