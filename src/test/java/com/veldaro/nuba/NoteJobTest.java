package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the note. */
public class NoteJobTest extends ServerTestBase {

    @Test
    public void note() throws Exception {
        NubaMainTabActivity home = CheckInJobTest.home("5550001", "alpha1");
        ApplicationSession session = ApplicationSession.getInstance();
        home.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> session.isSpaceSet());
        home.findViewById(R.id.noteLayout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<NoteActivity> c = Robolectric.buildActivity(NoteActivity.class, intent).setup();
        NoteActivity note = c.get();
        EditText input = note.findViewById(R.id.note);
        TextView counter = note.findViewById(R.id.noteLengthText);
        note.findViewById(R.id.fetchNoteButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("ASK " + ((TextView) d.findViewById(R.id.dialogBodyText)).getText());
        d.findViewById(R.id.dialogOkButton).performClick();
        waitUntil(() -> input.getText().length() > 0);
        System.out.println("NOTE " + input.getText() + " counter " + counter.getText() + " " + Integer.toHexString(counter.getCurrentTextColor()));
        input.setText("x".repeat(501));
        System.out.println("counter " + counter.getText() + " " + Integer.toHexString(counter.getCurrentTextColor()));
        note.findViewById(R.id.rightButton).performClick();
        d = ShadowDialog.getLatestDialog();
        System.out.println("LONG " + ((TextView) d.findViewById(R.id.dialogBodyText)).getText() + " next " + shadowOf(note).getNextStartedActivity());
        input.setText("Crane keys handed over");
        c.pause().stop();
        System.out.println("draft " + ApplicationSession.getDataStore().getTempNote() + " rem " + session.isRemembered());
        NoteActivity again = Robolectric.buildActivity(NoteActivity.class).setup().get();
        EditText input2 = again.findViewById(R.id.note);
        System.out.println("restored " + input2.getText());
        again.findViewById(R.id.rightButton).performClick();
        System.out.println("saved " + session.getStoredKey() + " next " + shadowOf(again).getNextStartedActivity());
    }
}
