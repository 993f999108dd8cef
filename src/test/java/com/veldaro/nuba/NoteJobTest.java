/*
 * Checks in at Harbour office, opens the note screen from the home tab, and fetches the latest
 * note for the current location. It then checks the length counter and its colour as the text
 * crosses the 500-character limit, that a too-long note is refused, and that a draft is kept when
 * the user leaves. Finally it saves the note and checks that the home tab shows it. Activities are
 * moved by hand through pause, stop and resume to mirror the system's lifecycle.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The note: length counter and its limit, the latest note of the current location, the draft. */
public class NoteJobTest extends ServerTestBase {

    @Test
    public void writeFetchKeepADraftAndSave() throws Exception {
        ActivityController<NubaMainTabActivity> home = HomeJobTest.home("5550001", "alpha1", null);
        ApplicationSession session = ApplicationSession.getInstance();
        // The note belongs to the current location, so the user is checked in first.
        CheckInJobTest.tap(home.get(), R.id.checkInButton);
        waitUntil(session::isCheckedIn);

        home.get().findViewById(R.id.noteLayout).performClick();
        // The home activity is paused before NoteActivity is built from the intent it started, as
        // the system would do.
        home.pause();
        ActivityController<NoteActivity> note = Robolectric.buildActivity(NoteActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        EditText input = note.get().findViewById(R.id.note);
        TextView counter = note.get().findViewById(R.id.noteLengthText);

        note.get().findViewById(R.id.fetchNoteButton).performClick();
        assertEquals("Fetch the latest note for Harbour office or for any location?", CheckInJobTest.dialogText());
        // The OK button picks the current location, Harbour office, rather than any location.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogOkButton).performClick(); // Harbour office
        // The counter reads "length / 500"; the fetched "Inspection done" has 15 characters.
        waitUntil(() -> "15 / 500".equals(counter.getText().toString()));
        assertEquals("Inspection done", input.getText().toString());

        input.setText("x".repeat(501)); // the harmless mistake: too long
        // 501 characters read as "501 / 500" and the counter switches to a different colour.
        assertEquals("501 / 500", counter.getText().toString());
        assertEquals(0xFFD50000, counter.getCurrentTextColor());
        note.get().findViewById(R.id.rightButton).performClick();
        assertEquals("The note is too long. It may have at most 500 characters.", CheckInJobTest.dialogText());
        // The refused save shows the limit message and starts no activity.
        assertNull(shadowOf(note.get()).getNextStartedActivity());

        input.setText("Crane keys handed over");
        // Back under the limit, the counter returns to its normal colour.
        assertEquals(0xFF424242, counter.getCurrentTextColor());
        note.pause().stop(); // the user leaves: the draft is kept
        home.resume(); // and the main tabs send them back to it
        // Resuming the tabs with a draft pending starts NoteActivity again.
        Intent back = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), back.getComponent().getClassName());
        home.pause();
        // A fresh NoteActivity instance shows the kept draft in its field.
        NoteActivity again = Robolectric.buildActivity(NoteActivity.class, back).setup().get();
        assertEquals("Crane keys handed over", ((EditText) again.findViewById(R.id.note)).getText().toString());

        again.findViewById(R.id.rightButton).performClick();
        // Saving starts the main tabs, and delivering that intent to the existing activity makes
        // it show the saved note.
        home.newIntent(shadowOf(again).getNextStartedActivity()).resume();
        assertEquals("Crane keys handed over", HomeJobTest.text(home.get(), R.id.noteContents));
    }
}
