/*
 * Runs a fresh server before every test and points the app's server setting at it through the
 * "nuba.server" system property. After each test it stops the server and drops EventBus's default
 * instance. The port is kept in a static field, so the value chosen for the first test is reused
 * by every later one. Subclasses save credentials with logIn and wait on asynchronous results with
 * waitUntil, which keeps running the main looper while background work finishes.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertTrue;

import com.veldaro.nuba.server.NubaServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that talk to the server stand-in: a fresh server (data file as shipped) for each
 * test, on one port for the whole run, with the app's server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    private static int port;

    static {
        // As on the phone's VM: Retrofit then calls back on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void startServer() throws Exception {
        // On the first test port is 0, the int default. The value start returns is stored and
        // passed back in before each later test, so all tests in the run share one port.
        port = NubaServer.start(port);
        System.setProperty("nuba.server", "http://127.0.0.1:" + port);
    }

    @After
    public void stopServer() throws Exception {
        NubaServer.stop();
        // The default bus outlives each test's application: drop it with its subscribers.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        // The field is private, so it must be made accessible before it can be written.
        bus.setAccessible(true);
        // Nulling the static field makes the next EventBus.getDefault() build a new bus, so
        // subscribers registered by earlier tests' activities cannot receive later tests' events.
        bus.set(null, null);
    }

    /** Saves the credentials as a successful login does. */
    protected static ApplicationSession logIn(String phone, String password) {
        ApplicationSession session = ApplicationSession.getInstance();
        session.saveLogin(null, phone, password);
        return session;
    }

    /** Runs the main looper until the condition holds: tasks and calls finish on other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds. Once it passes, the assert fails the test instead of letting
        // it loop forever.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the looper runs, so a condition that already holds
        // returns at once without idling.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the callbacks queued on the main thread, such as Retrofit's responses, so the
            // results of finished calls become visible to the condition.
            ShadowLooper.idleMainLooper();
            // Gives the background threads time to finish before the next check.
            Thread.sleep(20);
        }
    }
}
