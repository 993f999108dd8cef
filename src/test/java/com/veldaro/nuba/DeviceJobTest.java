/*
 * Checks that opening the main tabs registers this device and its push token with the server, and
 * that logging out removes that record. fetchDevice reads the record through
 * ApiClient.fetchDevice, keyed by the uuid DeviceInfo gives for the application context, and turns
 * the asynchronous callback into a plain return value.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.Device;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.service.ApiClient;
import com.veldaro.nuba.util.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The device is registered with its push token when the main tabs open, and logged out with the user. */
public class DeviceJobTest extends ServerTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** GET devices/{uuid}: the stored device, or the error code. */
    private Object fetchDevice() throws InterruptedException {
        // The callback may run on another thread, so its result is held in an AtomicReference.
        // Either the Device or the error ResponseCode is stored, and waitUntil polls until one of
        // them is there.
        AtomicReference<Object> result = new AtomicReference<>();
        ApiClient.fetchDevice(DeviceInfo.getInstance().getDeviceUuid(context).toString(), new TaskListener<Device>() {
            public void onSuccess(ResponseCode status, Device device, String message) { result.set(device); }
            public void onError(ResponseCode status, String message, RestResponse details) { result.set(status); }
        });
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void deviceIsRegisteredReadAndLoggedOut() throws Exception {
        ApplicationSession session = logIn("5550001", "alpha1");
        // The accepted terms and the seen what's-new screen are stored in advance, so the tabs
        // open straight to their content.
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        Robolectric.buildActivity(NubaMainTabActivity.class).setup();
        // the location list the tabs fetch comes in before the logout below
        waitUntil(() -> ApplicationSession.userPrefs.getPToken() != null && session.getLocations() != null);

        Device device = (Device) fetchDevice();
        // The server's push token must equal the LToken kept in the user prefs, and the platform
        // must read ANDROID.
        assertEquals(ApplicationSession.userPrefs.getLToken(), device.getPushToken());
        assertEquals("ANDROID", device.getPlatform());

        // clearUserData removes the PToken at once, while the server deletes the device
        // asynchronously.
        session.clearUserData(false, "logout");
        assertNull(ApplicationSession.userPrefs.getPToken());
        logIn("5550001", "alpha1");
        // Polls up to 50 times, 50 ms apart plus each fetch's own time, until the lookup stops
        // returning a Device. The final lookup must then report NOT_EXISTS.
        for (int i = 0; i < 50 && fetchDevice() instanceof Device; i++) {
            Thread.sleep(50);
        }
        assertEquals(ResponseCode.NOT_EXISTS, fetchDevice());
    }
}
