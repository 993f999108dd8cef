package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void credentialsAndWhatsNew() {
        AppPreferences prefs = new AppPreferences(context);
        assertFalse(prefs.hasCredentials());
        prefs.setPhone("5550001");
        assertFalse(prefs.hasCredentials());
        prefs.setPassword("secret");
        assertTrue(prefs.hasCredentials());
        assertEquals("Basic NTU1MDAwMTpzZWNyZXQ=", prefs.getLabel());
        prefs.setPassword(null);
        assertFalse(prefs.hasCredentials());

        assertFalse(prefs.hasSeenWhatsNew());
        prefs.markWhatsNewSeen();
        assertTrue(new AppPreferences(context).hasSeenWhatsNew());
    }

    @Test
    public void unsetLongsAndNullRemoves() {
        AppPreferences prefs = new AppPreferences(context);
        assertNull(prefs.getSpaceId());
        assertNull(prefs.getId());
        assertEquals(Long.valueOf(0L), prefs.getCurrGid());
        prefs.setSpaceId(7L);
        assertEquals(Long.valueOf(7L), prefs.getId());
        prefs.setSpaceId(null);
        assertNull(prefs.getSpaceId());
    }

    @Test
    public void userFilesFollowTheUser() {
        AppPreferences appPrefs = new AppPreferences(context);
        UserPreferences user = new UserPreferences(context, "5550001", appPrefs);
        user.setNote("gate code");
        user.setInt("geofencein", 2);
        user.setUser("5550002", appPrefs);
        assertNull(user.getNote());
        assertEquals(0, user.getInt("geofencein"));
        user.setUser("5550001", appPrefs);
        assertEquals("gate code", user.getNote());
        assertEquals(2, user.getInt("geofencein"));
    }

    @Test
    public void deviceUuidIsKept() {
        UUID uuid = DeviceInfo.getInstance().getDeviceUuid(context);
        assertEquals(uuid, DeviceInfo.getInstance().getDeviceUuid(context));
        assertEquals(uuid.toString(), context.getSharedPreferences("device_id", Context.MODE_PRIVATE).getString("uuid", null));
    }
}
