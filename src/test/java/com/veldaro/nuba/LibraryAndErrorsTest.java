/*
 * Checks two things: the user-agent string a ComponentRuntime publishes, and how StatusTask turns
 * server error statuses into the ResponseCode and details it hands to its listener's onError. The
 * first error cases run against the server the base class provides. The remaining ones point the
 * nuba.server system property at a local HttpServer whose reply is switched between calls, and the
 * finally block puts the property back and stops that server.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;

import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryVersionComponent;
import com.google.firebase.platforminfo.UserAgentPublisher;
import com.google.firebase.platforminfo.DefaultUserAgentPublisher;
import com.sun.net.httpserver.HttpServer;
import com.veldaro.nuba.android.api.StatusTask;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.rest.NubaRestClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The user-agent string, and the error statuses turned into the ResponseCode a task reports. */
public class LibraryAndErrorsTest extends ServerTestBase {

    @Test
    public void userAgentListsItsEntriesThenTheRegistrars() {
        // The registrar is a process-wide singleton, so y/2 stays registered for the rest of the
        // run; the expected string shows the component's own entry x/1 comes before the globally
        // registered one.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("y", "2");
        // Runnable::run runs component initialisation on the calling thread, so the publisher is
        // ready when get returns.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                DefaultUserAgentPublisher.component(), LibraryVersionComponent.create("x", "1"));
        assertEquals("x/1 y/2", runtime.get(UserAgentPublisher.class).getUserAgent());
    }

    /**
     * JUnit makes a new test instance per test method, so each test gets a freshly set-up
     * LoginActivity to pass to StatusTask as its activity.
     */
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

    /** Runs the status task as the login does; returns its error code and details. */
    private Object[] fetchStatus(String phone, String password) throws Exception {
        // Slot 0 holds the ResponseCode and slot 1 the RestResponse details, which stay null on
        // success; the AtomicReference lets the callback thread publish the pair to the waiting
        // test thread.
        AtomicReference<Object[]> result = new AtomicReference<>();
        new StatusTask(ApplicationSession.getInstance(), activity, new TaskListener<CheckinStatus>() {
            public void onSuccess(ResponseCode status, CheckinStatus response, String message) { result.set(new Object[]{status, null}); }
            public void onError(ResponseCode status, String message, RestResponse details) { result.set(new Object[]{status, details}); }
        }, phone, password, null).execute(new NubaRestClient(ApplicationSession.userPrefs));
        // Only one of the two callbacks sets the result, and waitUntil polls until either has.
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void errorStatusesBecomeResponseCodes() throws Exception {
        assertEquals(ResponseCode.WRONG_CREDENTIALS, fetchStatus("5550001", "wrong")[0]);
        Object[] spaces = fetchStatus("5550002", "bravo2");
        assertEquals(ResponseCode.MULTIPLE_SPACES, spaces[0]);
        // A MULTIPLE_SPACES error carries the user's spaces as the details' data list, two for
        // this user.
        assertEquals(2, ((RestResponse) spaces[1]).getData().size());

        // statuses the stand-in never gives: 403 without a body, 500 with an error body
        int[] answer = {403};
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress
        // when the property is set.
        HttpServer local = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads answer[0] on every request, so changing the array between fetches
        // changes the reply without restarting the server; a one-element array is used because the
        // lambda may only capture effectively final variables.
        local.createContext("/", ex -> {
            byte[] body = answer[0] == 403 ? new byte[0] : "{\"code\":58,\"message\":\"Too many attempts\"}".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is how the 403 is sent; the
            // 500 sends the JSON with its exact byte length.
            ex.sendResponseHeaders(answer[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        local.start();
        // The previous value is kept so the finally block can restore it for the other tests.
        String standIn = System.getProperty("nuba.server");
        try {
            System.setProperty("nuba.server", "http://localhost:" + local.getAddress().getPort());
            // A 403 with no body at all still maps to NOT_SUFFICIENT_RIGHTS.
            assertEquals(ResponseCode.NOT_SUFFICIENT_RIGHTS, fetchStatus("5550001", "alpha1")[0]);
            answer[0] = 500;
            Object[] failed = fetchStatus("5550001", "alpha1");
            // A 500 makes the task report APPLICATION_ERROR, while the details keep the body's own
            // code, read as TOO_MANY_ATTEMPTS, and its message.
            assertEquals(ResponseCode.APPLICATION_ERROR, failed[0]);
            assertEquals(ResponseCode.TOO_MANY_ATTEMPTS, ((RestResponse) failed[1]).getCode());
            assertEquals("Too many attempts", ((RestResponse) failed[1]).getMessage());
        } finally {
            System.setProperty("nuba.server", standIn);
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            local.stop(0);
        }
    }
}
