package com.veldaro.nuba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.EventSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The extras are read back the way NubaMainTabActivity's handlers read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntentFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void checkIntentCarriesTypeLocationAndSource() {
        Intent intent = IntentFactory.createCheckIntent(context, 42L, CheckType.IN, EventSource.SHORTCUT);
        assertEquals(NubaMainTabActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CheckType.IN, CheckType.valueOf(intent.getStringExtra("rtype")));
        assertEquals(EventSource.SHORTCUT, EventSource.valueOf(intent.getStringExtra("source")));
        assertEquals(42L, intent.getLongExtra("lid", -1));
    }

    @Test
    public void checkIntentWithoutLocationReadsMinusOne() {
        Intent intent = IntentFactory.createCheckIntent(context, null, CheckType.OUT, EventSource.DEFAULT);
        assertEquals(CheckType.OUT, CheckType.valueOf(intent.getStringExtra("rtype")));
        assertFalse(intent.hasExtra("lid"));
        assertEquals(-1L, intent.getLongExtra("lid", -1));
    }

    @Test
    public void tabIntentCarriesTheAction() {
        for (String action : new String[]{"note", "stats", "inSelect", "change"}) {
            Intent intent = IntentFactory.createTabIntent(context, action);
            assertEquals(action, intent.getAction());
            assertEquals(NubaMainTabActivity.class.getName(), intent.getComponent().getClassName());
        }
    }
}
