/*
 * Test classes extend it for a Robolectric runner and shared helpers. open, follow and back move
 * activities through their lifecycles in Android's order, keeping every screen's controller in
 * SCREENS so later calls can drive it. waitFor turns the main looper while other threads work.
 * After each test, startNextTestAsNewProcess forgets the keystore's keys, closes sockets, resets
 * statics class by class and replaces DayModeManager's instance, in that order.
 */
package de.ralteto.rgbled;

import cn.calvito.socketmodule.tcp.TcpClientRegistry;
import cn.calvito.socketmodule.udp.UdpChannel;
import cn.calvito.socketmodule.udp.WifiScanner;

import de.ralteto.rgbled.newmodule.DayModeManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric starts a new APP for every test but keeps the classes, and with them the app's
 * static state, for the whole run. On a phone each start is a new process. After each test this
 * puts back what a new process has: it closes the UDP channel and the TCP clients, drops the
 * singletons, and gives every static field of the classes below the value its class
 * initialiser gives (so the encoded constants are encoded again and APP decodes them once).
 * Text toasts are made as on a phone (PhoneToast), and the host has the phone's AndroidKeyStore
 * (HostKeyStore), empty at each start as on a new install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneToast.class)
public abstract class AppTestBase {

    /** The screens that open and follow made, oldest first, with their controllers. */
    private static final Map<Activity, ActivityController<?>> SCREENS = new LinkedHashMap<>();

    /**
     * Named as strings so that resetStatics skips, at run time, any class absent from the test
     * classpath.
     */
    private static final String[] STATEFUL_CLASSES = {
            "de.ralteto.rgbled.newmodule.EncodedStrings",
            "cn.calvito.socketmodule.udp.UdpInboundHandler",
            "cn.calvito.socketmodule.udp.UdpChannel",
            "cn.calvito.socketmodule.tcp.TcpClientRegistry",
            "cn.calvito.socketmodule.SocketFacade",
            "cn.calvito.socketmodule.udp.WifiScanner",
            "de.ralteto.rgbled.newmodule.ToastUtils",
            "app.device.LampSpecTable",
            "app.device.DeviceDialogs",
            "app.device.MissListDialog",
            "com.syvara.wificonnhelperlib.utils.WifiConnector",
            "de.ralteto.rgbled.activity.ListOfControllers",
            "de.ralteto.rgbled.activity.AutomaticMode",
            "de.ralteto.rgbled.activity.EventsPage",
            "de.ralteto.rgbled.adapters.WeekListAdapter",
    };

    /**
     * The host's part of waiting: runs what is due on the main thread (the socket threads post
     * there) until the condition holds; false if it still fails after the given time.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // Example: millis 1000 gives about 50 rounds of idling, checking and sleeping 20 ms.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before each check lets work the socket threads posted run first, so the
            // condition sees its effects.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The condition is checked before the deadline is, so success in the last round still
            // returns true.
            if (System.currentTimeMillis() > end) return false;
            try {
                // The sleep gives the socket threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the activity as Android starts it (created, started, resumed, shown) and keeps it for follow and back. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, post-create and resume, then makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // SCREENS keeps insertion order, so follow sees older screens first.
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Starts, as Android would, the activity that the given one asked for last: the one left pauses
     * first and stops once the next shows, and goes if it has finished. An open singleTask activity
     * is not made again: it gets the intent (onNewIntent), restarts and resumes.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // The intent is taken off the shadow's queue, so each start can be followed only once.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getLocalClassName() + " started no activity");
        ActivityController<?> left = SCREENS.get(from);
        // A screen not opened through these helpers has no controller here and is left as it is.
        if (left != null) left.pause();
        T next = null;
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // The launch mode comes from the target activity's manifest entry.
            boolean singleTask = from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_TASK;
            for (Map.Entry<Activity, ActivityController<?>> screen : SCREENS.entrySet()) {
                // A destroyed activity of that type is never reused; a new one is opened instead.
                if (singleTask && screen.getKey().getClass() == type && !screen.getKey().isDestroyed()) {
                    screen.getValue().newIntent(intent).restart().resume();
                    next = (T) screen.getKey();
                }
            }
            // open also records the new screen in SCREENS.
            if (next == null) next = open(type, intent);
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        if (left != null) {
            // The old screen stops only after the next one has resumed, and is destroyed only if
            // it called finish.
            left.stop();
            if (from.isFinishing()) left.destroy();
        }
        return next;
    }

    /** Back from a finished screen, as Android goes: it pauses, the one under it comes back, it stops and goes. */
    public static void back(Activity finished, Activity under) {
        if (!finished.isFinishing()) throw new AssertionError(finished.getLocalClassName() + " has not finished");
        // Both screens must have come from open or follow, since their controllers are looked up
        // in SCREENS.
        SCREENS.get(finished).pause();
        SCREENS.get(under).restart().resume();
        SCREENS.get(finished).stop().destroy();
        // Runs whatever the lifecycle calls posted to the main thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @BeforeClass
    public static void phoneKeyStore() {
        // Installed once per test class, before any of its tests run.
        HostKeyStore.install();
    }

    @After
    public void startNextTestAsNewProcess() throws Exception {
        // Keys are forgotten first, so no test sees keys made by an earlier one.
        HostKeyStore.forgetKeys();
        // Only forgets the screens; their lifecycles are not moved any further.
        SCREENS.clear();
        UdpChannel udp = UdpChannel.getInstance();
        if (udp.channel != null) {
            // sync waits until the close has completed before the statics below are reset.
            udp.channel.close().sync();
        }
        // Iterates over a copy of the IPs, since disconnect may remove entries from the map being
        // read.
        for (String ip : new ArrayList<>(TcpClientRegistry.getInstance().clients.keySet())) {
            TcpClientRegistry.getInstance().disconnect(ip);
        }
        WifiScanner.scanResults.clear();
        for (String name : STATEFUL_CLASSES) {
            resetStatics(name);
        }
        // DayModeManager is not in the list. Its instance is replaced by a new object made through
        // its private constructor rather than set to null.
        Constructor<DayModeManager> constructor = DayModeManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(DayModeManager.class.getDeclaredField("instance"), constructor.newInstance());
    }

    /**
     * Runs a fresh copy of the class's initialiser in a throw-away loader and copies its static
     * values over: null, strings and numbers as they are; a collection or map is emptied.
     */
    private static void resetStatics(String name) throws Exception {
        ClassLoader live = AppTestBase.class.getClassLoader();
        Class<?> liveClass;
        try {
            // Loading without initialising means a class the test never used is not initialised
            // just to be reset.
            liveClass = Class.forName(name, false, live);
        } catch (ClassNotFoundException e) {
            return;
        }
        // The new loader defines its own copy of the class and runs that copy's static
        // initialiser, so the copy's statics are separate from the live ones.
        Class<?> fresh = Class.forName(name, true, new FreshCopyLoader(name, live));
        for (Field field : liveClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static finals cannot be set through reflection, and compiler-made fields have no
            // value to copy.
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                continue;
            }
            // The copy comes from the same class file, so every field found here exists there.
            Field freshField = fresh.getDeclaredField(field.getName());
            freshField.setAccessible(true);
            Object value = freshField.get(null);
            field.setAccessible(true);
            Object current = field.get(null);
            // Collections and maps are emptied in place, keeping the object other code may hold.
            if (current instanceof Collection) {
                ((Collection<?>) current).clear();
            } else if (current instanceof Map) {
                ((Map<?, ?>) current).clear();
            } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                // Any other object, such as a singleton set during the test, is replaced only when
                // the initialiser leaves the field null; otherwise it keeps its current value.
                if (field.getType().isPrimitive() && value == null) continue;
                // Example: a static boolean set to true during a test gets back the false its
                // initialiser gives.
                setStatic(field, value);
            }
        }
    }

    private static void setStatic(Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Defines one class anew from its class file; every other class comes from the live loader. */
    private static class FreshCopyLoader extends ClassLoader {
        private final String name;

        FreshCopyLoader(String name, ClassLoader parent) {
            super(parent);
            this.name = name;
        }

        @Override
        protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            // Every other class, including those the copy's initialiser refers to, comes from the
            // live loader, so the initialiser works with the live classes.
            if (!className.equals(name)) {
                return super.loadClass(className, resolve);
            }
            // Holds the standard per-name lock so two threads cannot define the class twice in
            // this loader.
            synchronized (getClassLoadingLock(className)) {
                Class<?> loaded = findLoadedClass(className);
                if (loaded != null) return loaded;
                // The class file is read through the parent loader's resources.
                try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    // defineClass makes a new class of the same name that belongs only to this
                    // loader.
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        }
    }
}
