/*
 * LocalizedStrings.load reads, from the "com.cytetia.android.localized_strings" preferences, the
 * JSON table stored under the default locale's language code. get returns that table's text or,
 * failing it, the English key. The @After step restores the locale and reloads, so the French
 * table does not leak into other tests.
 */
package com.cytetia.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {
    /**
     * Captured when the test instance is built, before any test changes the locale.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
        LocalizedStrings.load();
    }

    @Test
    public void translationWhenTheLoadedTableHasOneElseTheEnglishText() {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.cytetia.android.localized_strings", Context.MODE_PRIVATE).edit()
                .putString("fr", "{\"Settings\": \"Réglages\", \"Not now\": \"\"}").commit();
        // The table has not been loaded for French yet, so the English key comes back.
        assertEquals("Settings", LocalizedStrings.get("Settings", "Menu item"));

        Locale.setDefault(Locale.FRANCE);
        LocalizedStrings.load();
        assertEquals("Réglages", LocalizedStrings.get("Settings", "Menu item"));
        assertEquals("My Profile", LocalizedStrings.get("My Profile", "Menu item"));
        // An empty translation counts as missing, so the English text is returned.
        assertEquals("Not now", LocalizedStrings.get("Not now", "App rating popup"));
    }
}
