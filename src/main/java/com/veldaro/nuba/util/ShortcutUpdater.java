/*
 * Keeps the launcher's dynamic app shortcuts in line with the session's sign-in and check-in state
 * on N_MR1 and later. There, the constructor registers with the EventBus, so each PresenceState
 * post, such as from CacheHandler.setUserStatus, runs refreshShortcuts on the main thread. Signed
 * out removes all shortcuts. Checked in shows out, change, note and stats. Checked out shows
 * check-in, an optional check-in at the last location ("inl"), and stats. The current shortcut
 * count decides whether the set is rebuilt or only "inl" is touched.
 */
package com.veldaro.nuba.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.event.EventBusHelper;
import com.veldaro.nuba.android.event.PresenceState;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.EventSource;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShortcutUpdater {

    private ShortcutManager shortcutManager;
    private ApplicationSession session;
    /**
     * On older versions nothing is assigned or registered, so shortcutManager and session stay
     * null; refreshShortcuts returns before using either.
     */
    public ShortcutUpdater(ApplicationSession session) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            this.shortcutManager = (ShortcutManager) session.getSystemService(Context.SHORTCUT_SERVICE);
            EventBusHelper.getInstance().register(this);
            this.session = session;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(PresenceState event) {
        refreshShortcuts();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void refreshShortcuts() {
        // Runtime version guard; @TargetApi only tells lint the calls below are allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        if (session.hasCredentials(null)) {
            if (session.isCheckedIn()) {
                // Exactly four dynamic shortcuts are taken as the checked-in set already in place,
                // so nothing is rebuilt. Only the count is checked, not the ids.
                if (hasFullShortcutSet()) return;
                shortcuts.add(
                        createShortcut(session, 1, "out", session.getString(R.string.shortcut_title_checkout),
                                null,
                                R.drawable.shortcutout,
                                IntentFactory.createCheckIntent(session, null, CheckType.OUT, EventSource.SHORTCUT)));
                shortcuts.add(
                        createShortcut(session, 2, "ch", session.getString(R.string.shortcut_title_change),
                                null,
                                R.drawable.shortcutchange,
                                IntentFactory.createTabIntent(session, "change")));
                shortcuts.add(
                        createShortcut(session, 3, "n", session.getString(R.string.shortcut_title_note),
                                null,
                                R.drawable.shortcutnote,
                                IntentFactory.createTabIntent(session, "note")));
                shortcuts.add(
                        createShortcut(session, 4, "st", session.getString(R.string.shortcut_title_status),
                                null,
                                R.drawable.shortcutstats,
                                IntentFactory.createTabIntent(session, "stats")));
                // setDynamicShortcuts replaces the whole set, which removes any checked-out
                // shortcuts.
                shortcutManager.setDynamicShortcuts(shortcuts);
            }
            else {
                CheckinStatus status = session.getCurrentStatus();
                // A two- or three-item set is taken as the checked-out set already present. In
                // that case only "inl" is updated or removed, and "in" and "st" stay.
                if (hasCheckinShortcutSet()) {
                    // A null or non-positive last location id drops "inl", e.g. a set of three
                    // becomes two.
                    if (status == null || status.getLocId() == null || status.getLocId() <= 0) {
                        List<String> idsToRemove = new ArrayList<>();
                        idsToRemove.add("inl");
                        shortcutManager.removeDynamicShortcuts(idsToRemove);
                    }
                    else {
                        shortcuts.add(
                                createShortcut(session, 2, "inl",
                                        session.getString(R.string.shortcut_title_checkin_last, status.getLocName()),
                                        session.getString(R.string.shortcut_title_checkin_last_short, status.getLocName()),
                                        R.drawable.shortcutinlatest,
                                        IntentFactory.createCheckIntent(session, status.getLocId(), CheckType.IN, EventSource.SHORTCUT)));
                        // addDynamicShortcuts updates "inl" where it exists and adds it to a set of
                        // two.
                        shortcutManager.addDynamicShortcuts(shortcuts);
                    }
                } else {
                    shortcuts.add(
                            createShortcut(session, 1, "in", session.getString(R.string.shortcut_title_checkin),
                                    null, R.drawable.shortcutin,
                                    IntentFactory.createTabIntent(session, "inSelect")));
                    // "inl" is added only for a positive last location id; otherwise the new set
                    // has two shortcuts, ranked 1 and 3.
                    if (status != null && status.getLocId() != null && status.getLocId() > 0) {
                        shortcuts.add(
                                createShortcut(session, 2, "inl",
                                        session.getString(R.string.shortcut_title_checkin_last, status.getLocName()),
                                        session.getString(R.string.shortcut_title_checkin_last_short, status.getLocName()),
                                        R.drawable.shortcutinlatest,
                                        IntentFactory.createCheckIntent(session, status.getLocId(), CheckType.IN, EventSource.SHORTCUT)));
                    }
                    shortcuts.add(
                            createShortcut(session, 3, "st", session.getString(R.string.shortcut_title_status),
                                    null, R.drawable.shortcutstats,
                                    IntentFactory.createTabIntent(session, "stats")));
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        }
        else {
            // Without credentials, every dynamic shortcut is removed.
            shortcutManager.removeAllDynamicShortcuts();
        }

    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo createShortcut(Context context, int rank, String id, String shortLabel, String longLabel, int icon, Intent intent) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                .setRank(rank)
                .setShortLabel(shortLabel)
                .setIcon(createIcon(context, icon))
                .setIntent(intent);
        if (longLabel != null)builder.setLongLabel(longLabel);

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private Icon createIcon(Context context, int drawableId) {
        return Icon.createWithResource(context, drawableId);
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private boolean hasFullShortcutSet() {
        boolean fullSet = false;

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        if (shortcuts != null && shortcuts.size() == 4)
            fullSet = true;

        return fullSet;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private boolean hasCheckinShortcutSet() {
        boolean checkinSet = false;

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        if (shortcuts != null && shortcuts.size() == 3)
            checkinSet = true;
        if (shortcuts != null && shortcuts.size() == 2)
            checkinSet = true;

        return checkinSet;
    }
}
