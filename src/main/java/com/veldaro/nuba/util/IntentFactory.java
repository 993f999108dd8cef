/*
 * Builds explicit intents for NubaMainTabActivity, one carrying a check event and one carrying a
 * tab action string.
 */
package com.veldaro.nuba.util;

import android.content.Context;
import android.content.Intent;

import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.EventSource;

/**
 * Intents for the main tabs, read back by its intent handlers in onResume.
 */
public class IntentFactory {

    /**
     * A check-in, check-out or change: "rtype" and "source" carry the constant names, "lid" the
     * location id when one is given. The action is only there because shortcuts need one.
     */
    public static Intent createCheckIntent(Context context, Long locationId, CheckType type, EventSource source) {
        Intent intent = new Intent(context, NubaMainTabActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // type and source must be non-null, since name() is called on them.
        intent.putExtra("rtype", type.name());
        intent.putExtra("source", source.name());
        if (locationId != null) {
            // Stored as a primitive long extra; when the id is null the extra is absent, which
            // marks an event without a location.
            intent.putExtra("lid", locationId.longValue());
        }
        return intent;
    }

    /**
     * One of the actions the main tabs handle: "note", "stats", "inSelect" or "change".
     */
    public static Intent createTabIntent(Context context, String action) {
        Intent intent = new Intent(context, NubaMainTabActivity.class);
        intent.setAction(action);
        return intent;
    }
}
