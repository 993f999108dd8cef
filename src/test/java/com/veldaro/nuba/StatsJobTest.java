package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.veldaro.nuba.fragments.StatsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Job 11: the stats tab. */
public class StatsJobTest extends ServerTestBase {

    @Test
    public void explore() throws Exception {
        ApplicationSession session = logIn("5550001", "alpha1");
        ApplicationSession.userPrefs.setAcceptedTermsPhone("5550001");
        ApplicationSession.userPrefs.markWhatsNewSeen();
        NubaMainTabActivity activity = Robolectric.buildActivity(NubaMainTabActivity.class).setup().get();
        waitUntil(() -> session.getSpaceManager().hasLocations());
        activity.selectTab("stats");
        StatsFragment stats = (StatsFragment) activity.getSupportFragmentManager().findFragmentByTag("stats");
        StickyListHeadersListView list = stats.getView().findViewById(R.id.statsListView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        dump(list);
        stats.getView().findViewById(R.id.centerButton).performClick();
        Thread.sleep(2000);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        dump(list);
        stats.getView().findViewById(R.id.rightButton).performClick();
        Thread.sleep(2000);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        dump(list);
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
    }

    static void dump(StickyListHeadersListView list) {
        System.out.println("adapter " + list.getAdapter().getClass().getSimpleName());
        ListAdapter a = list.getWrappedList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, list.getWrappedList());
            System.out.println(i + ": " + texts(v));
        }
    }

    static String texts(View v) {
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) b.append(texts(g.getChildAt(i)));
        }
        return b.toString();
    }
}
