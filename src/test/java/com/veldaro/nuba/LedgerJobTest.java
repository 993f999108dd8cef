/*
 * Follows the ledger flow from the home tab's location info dialog to the report screen and the
 * mail form, then reads the mail that the in-process NubaServer stored. ledgerButton waits for a
 * current location, clicks the location layout and returns the ledger button of the dialog that
 * opens. openTabs and answerDialog come from MapJobTest. sentMail reaches the server's private
 * data through reflection and drops the bulky rows before comparing.
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldaro.nuba.server.NubaServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The ledger report of the current location, and mailing it. */
public class LedgerJobTest extends ServerTestBase {

    /** Opens the current location's info on the home tab and returns its ledger button. */
    private static View ledgerButton(NubaMainTabActivity home) throws Exception {
        // Polls for the current location first; the info dialog is then read as the latest dialog
        // shown.
        waitUntil(() -> home.getAppSession().getCurrentLocation() != null);
        home.getSupportFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.locationLayout).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialogLedgerButton);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The mail in the server's outbox of space 1, without its rows. */
    private static Map<?, ?> sentMail() throws Exception {
        // data is static and is read with get(null), while mails belongs to each Space. Both
        // fields are private, so each needs setAccessible.
        Field data = NubaServer.class.getDeclaredField("data"), mails = NubaServer.Space.class.getDeclaredField("mails");
        mails.setAccessible(true);
        data.setAccessible(true);
        // Takes the first mail of the first space and copies it into a LinkedHashMap. Removing
        // rows then leaves the server's map untouched and keeps the key order that toString shows.
        Map<?, ?> mail = new LinkedHashMap<>(((List<Map<?, ?>>) mails.get(((NubaServer.Data) data.get(null)).spaces.get(0))).get(0));
        mail.remove("rows");
        return mail;
    }

    @Test
    public void ledgerOfTheCurrentLocationIsShownAndMailed() throws Exception {
        NubaMainTabActivity home = MapJobTest.openTabs("5550001", "alpha1");
        View button = ledgerButton(home);
        assertEquals("Harbour office", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialogHeaderText));
        assertEquals(View.VISIBLE, button.getVisibility());
        // The button gets a raw ACTION_DOWN touch at 0,0 rather than a click; answerDialog then
        // confirms the prompt.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        MapJobTest.answerDialog();
        // The report screen is started asynchronously, so the test waits until an intent is
        // recorded before taking it.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LedgerReportActivity.class.getName(), next.getComponent().getClassName());

        LedgerReportActivity report = Robolectric.buildActivity(LedgerReportActivity.class, next).setup().get();
        StickyListHeadersListView list = report.findViewById(R.id.ledgerListView);
        // The rows are read from the adapter of the list wrapped inside the sticky-header view;
        // exactly one row is expected.
        ListAdapter rows = list.getWrappedList().getAdapter();
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, list.getWrappedList());
        assertEquals("Ledger: HS-11", text(row, R.id.ledgerText));
        assertEquals("Anna Berg (800101-1234)", text(row, R.id.ledgerName));
        assertEquals("Berg Bygg (556677-0001)", text(row, R.id.ledgerCompany));

        report.findViewById(R.id.rightButton).performClick();
        next = shadowOf(report).getNextStartedActivity();
        EmailLedgerReportActivity mail = Robolectric.buildActivity(EmailLedgerReportActivity.class, next).setup().get();
        assertEquals(report.getString(R.string.ledger_email_info), text(mail.getWindow().getDecorView(), R.id.ledgerEmailInfo));
        mail.findViewById(R.id.rightButton).performClick();
        // Sending with an empty mail name gives the empty-name error instead of a send.
        assertEquals(mail.getString(R.string.ledger_mailname_empty), MapJobTest.answerDialog());

        ((EditText) mail.findViewById(R.id.ledgerEmail)).setText("site.boss");
        ((Spinner) mail.findViewById(R.id.daysBack)).setSelection(2);
        // Spinner position 2 must show up as days=2 in the stored mail.
        mail.findViewById(R.id.rightButton).performClick();
        // The confirm prompt shows the full address, built by adding the domain to the name that
        // was typed.
        assertTrue(MapJobTest.answerDialog().contains("site.boss@app.example"));
        // Waits for the result dialog, whose body starts with "The report", before answering it.
        waitUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogBodyText)).getText().toString().startsWith("The report"));
        assertEquals("The report was sent. site.boss@app.example", MapJobTest.answerDialog());
        // After a successful send the mail screen returns to the report screen.
        assertEquals(LedgerReportActivity.class.getName(), shadowOf(mail).getNextStartedActivity().getComponent().getClassName());
        assertEquals("{to=site.boss@app.example, locationId=11, days=2}", sentMail().toString());
    }

    @Test
    public void aLocationWithoutLedgerOffersNone() throws Exception {
        // Space 1 gives Pier 3 as the current location, which has no ledger, so the button is
        // GONE.
        ApplicationSession.userPrefs.setSpaceId(1L);
        View button = ledgerButton(MapJobTest.openTabs("5550002", "bravo2"));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Pier 3", text(info.getWindow().getDecorView(), R.id.dialogHeaderText));
        assertEquals(View.GONE, button.getVisibility());
    }
}
