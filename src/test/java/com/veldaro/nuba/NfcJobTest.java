/*
 * Builds NFC tag intents the way the system would route them through the manifest, and delivers
 * them to a running main-tabs activity. The first read of a known tag checks in at its location, a
 * second read of the same tag checks out, and an unknown tag gets a message dialog. The sleeps
 * space the reads more than a second apart.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.veldaro.nuba.android.model.CheckType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A tag read, delivered through the manifest's NFC filter, checks in and out at the tag's location. */
public class NfcJobTest extends ServerTestBase {

    /** A tag read as Android sends it: to the activity that the manifest's filter names. */
    private static Intent tagRead(String hex) {
        // Each pair of hex digits becomes one byte, so "0A1F" gives {10, 31}; an odd trailing
        // digit is dropped by the division, and "FF" parses to 255 and is cast to -1.
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Intent read = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
        // Resolving against the app's package manager makes the test fail if no activity declares
        // a filter for ACTION_TAG_DISCOVERED; setClassName then makes the intent explicit for that
        // activity.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(read, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return read.setClassName(target.packageName, target.name);
    }

    @Test
    public void tagReadsCheckInAndOutAtTheTagsLocationAndAnUnknownTagIsTold() throws Exception {
        ActivityController<NubaMainTabActivity> home = HomeJobTest.home("5550001", "alpha1", null);
        ApplicationSession session = ApplicationSession.getInstance();
        waitUntil(() -> session.getCurrentStatus() != null);

        // Pause, newIntent, resume delivers the read the way Android does to an activity already
        // in front.
        home.pause().newIntent(tagRead("04A1B2C3D4E5F6")).resume(); // the tag of Pier 3
        waitUntil(session::isCheckedIn);
        // The check-in is at location 12 and the home tab shows "Checked in".
        assertEquals(12L, (long) session.getCurrentStatus().getLocId());
        assertEquals("Checked in", HomeJobTest.text(home.get(), R.id.status));

        Thread.sleep(1100); // one event a second
        // A second read of the same tag toggles the status to a check-out.
        home.pause().newIntent(tagRead("04A1B2C3D4E5F6")).resume();
        waitUntil(() -> !session.isCheckedIn());
        assertEquals(CheckType.OUT, session.getCurrentStatus().getType());

        Thread.sleep(1100);
        // A tag id that no location has gets the message dialog instead of a check-in.
        home.pause().newIntent(tagRead("0102030405")).resume();
        waitUntil(() -> CheckInJobTest.dialogText().equals("No location has this tag"));
    }
}
