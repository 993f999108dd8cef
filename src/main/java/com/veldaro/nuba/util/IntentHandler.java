/*
 * handleIntent reads the tag id extra and clears it from the intent. It drops the tag while an
 * event is pending or no status is known. Otherwise the id is encoded as hex and passed to the
 * activity's onSync as an NFC clock event.
 */
package com.veldaro.nuba.util;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.android.api.EventTaskParams;
import com.veldaro.nuba.android.model.EventSource;

/**
 * Handles an NFC tag read: the tag id goes out as the tag of an NFC check event, and the server
 * finds the location from it.
 */
public class IntentHandler {

    /**
     * True when a tag started an event. The id is removed so a later resume does not repeat it; a
     * tag read while another event is in flight, or before the status is known, is dropped.
     */
    public boolean handleIntent(NubaMainTabActivity activity, Intent intent, EventTaskParams pendingEvent) {
        // A null intent counts as having no tag.
        byte[] tagId = intent != null ? intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) : null;
        if (tagId == null) {
            return false;
        }
        // Removed before the checks, so a dropped tag does not come back on a later call with the
        // same intent.
        intent.removeExtra(NfcAdapter.EXTRA_ID);
        if (pendingEvent != null || activity.getAppSession().getCurrentStatus() == null) {
            Logger.log("LN_IntentHandler", "tag dropped, event in progress or no status.");
            return false;
        }
        StringBuilder tag = new StringBuilder();
        for (byte b : tagId) {
            // Each byte becomes two uppercase hex digits; bytes 0x04 and 0xA1 give "04A1", because
            // a negative byte is formatted as its unsigned value.
            tag.append(String.format("%02X", b));
        }
        activity.onSync(null, activity.getAppSession().createClockEvent(false, EventSource.NFC, tag.toString()));
        return true;
    }
}
