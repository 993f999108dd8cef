/*
 * Checks under Robolectric that CacheHandler writes its user status and locations to files through
 * CacheStorage and that a second CacheHandler on the same context and AppPreferences reads every
 * value back. The round-trip also covers group selection, which writes the chosen group id into
 * the preferences. The other two tests check when needsLocationRefresh asks for locations, and
 * that reset(true) deletes scache.sv.
 */
package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Identifiable;
import com.veldaro.nuba.android.model.LocationGroup;
import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.android.model.SiteType;
import com.veldaro.nuba.android.model.UserRole;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CacheHandler's status and locations survive a new CacheHandler through CacheStorage's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only lastlu varies between calls; the other fields are the values the round-trip test
     * expects back. Location 11 is Alpha's id, ADMIN gives isAdmin, aloc gives isAddLocation,
     * SiteType.OTHER gives isLocationTypeOther, and pos 1 gives isPositionPolicyOn.
     */
    private static CheckinStatus status(long lastlu) {
        CheckinStatus status = new CheckinStatus();
        status.setType(CheckType.IN);
        status.setLocId(11L);
        status.setLastlu(lastlu);
        status.setRole(UserRole.ADMIN);
        status.setAloc(true);
        status.setUloc(false);
        status.setGadm(false);
        status.setLtype(SiteType.OTHER);
        status.setPos(1);
        return status;
    }

    @Test
    public void statusAndLocationsRoundTripThroughFiles() {
        AppPreferences prefs = new AppPreferences(context);
        CacheHandler cache = new CacheHandler(context, prefs);
        assertTrue(cache.isStatusStale());
        // No status has been applied yet, so the status file must not exist; this also needs
        // storage that no earlier test has written to.
        assertFalse(CacheStorage.exists(context, "ucache.sv"));

        cache.applyUserStatus(status(5000L));
        LocationGroup group = new LocationGroup(21L, "North");
        Identifiable member = new Identifiable();
        // Member id 12 is Beta's id, so selecting this group later leaves only Beta.
        member.setId(12L);
        group.getGroupLocations().add(member);
        // The last update, 5000, equals the status's lastlu, which is why the reloaded cache needs
        // no location refresh.
        cache.setLocations(new ArrayList<>(Arrays.asList(new Place(11L, "Alpha"), new Place(12L, "Beta"))),
                new ArrayList<>(Arrays.asList(group)), false, 5000L);
        assertTrue(CacheStorage.exists(context, "ucache.sv"));
        assertTrue(CacheStorage.exists(context, "lcache.sv"));

        // This fresh CacheHandler holds nothing in memory, so everything asserted below comes from
        // the files.
        CacheHandler read = new CacheHandler(context, prefs);
        assertEquals(Long.valueOf(11L), read.getUserStatus().getLocId());
        assertTrue(read.isAdmin());
        assertTrue(read.isAddLocation());
        assertTrue(read.isLocationTypeOther());
        assertTrue(read.isPositionPolicyOn());
        assertFalse(read.isStatusStale());
        assertEquals(2, read.getLocations().size());
        // Alpha is current because the status's locId 11 is Alpha's id.
        assertEquals("Alpha", read.getCurrentLocation().getName());
        // The "All" group stands first, as setLocations added it before saving.
        assertEquals(-1L, read.getGroups().get(0).getId());
        // All is at index 0, so North is at index 1, and its member list has come back through the
        // file.
        assertEquals(Long.valueOf(12L), read.getGroups().get(1).getGroupLocations().get(0).getId());
        assertFalse(read.needsLocationRefresh());

        // Selecting a group both filters the locations down to its members and stores its id, 21,
        // in AppPreferences.
        read.selectGroup(read.getGroups().get(1));
        assertEquals(1, read.getFilteredLocations().size());
        assertEquals("Beta", read.getFilteredLocations().get(0).getName());
        assertEquals(Long.valueOf(21L), prefs.getCurrGid());
    }

    @Test
    public void newLastUpdateInStatusAsksForLocations() {
        CacheHandler cache = new CacheHandler(context, new AppPreferences(context));
        cache.applyUserStatus(status(5000L));
        // A status with lastlu 5000 asks for a refresh while no locations have been set.
        assertTrue(cache.needsLocationRefresh());
        cache.setLocations(new ArrayList<>(Arrays.asList(new Place(11L, "Alpha"))), null, false, 5000L);
        assertFalse(cache.needsLocationRefresh());
        // The status's lastlu 9000 differs from the 5000 given to setLocations, so a refresh is
        // asked for again.
        cache.applyUserStatus(status(9000L));
        assertTrue(cache.needsLocationRefresh());
    }

    @Test
    public void resetWithClearStorageDeletesTheSpacesFile() throws Exception {
        AppPreferences prefs = new AppPreferences(context);
        CacheHandler cache = new CacheHandler(context, prefs);
        // Even an empty list writes scache.sv, which gives reset a file to delete.
        cache.setSpaces(new ArrayList<>());
        assertTrue(CacheStorage.exists(context, "scache.sv"));
        cache.reset(true);
        assertFalse(CacheStorage.exists(context, "scache.sv"));
    }
}
