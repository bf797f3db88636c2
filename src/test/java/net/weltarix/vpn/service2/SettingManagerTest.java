/*
 * Checks SettingManager on the Robolectric application context. Every value is written with
 * putString and read back through typed getters, and keys match regardless of case. A new instance
 * records first-run keys, and the preferences file holds neither the key nor the value in readable
 * form. Because a second instance reads what the first one wrote, values persist through the
 * preferences rather than inside the object.
 */
package net.weltarix.vpn.service2;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The encrypted preferences: typed reads, key case, the first run and what lands on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void typedReadsFallBackToTheirDefaults() {
        SettingManager settings = new SettingManager(context);
        settings.putString("Flag", "1");
        settings.putString("Other", "yes");
        settings.putString("Number", "42");
        settings.putString("Text", "x");

        // "1" reads as true, while "yes" reads as false even with a true default, so a string that
        // fails to parse as a boolean does not fall back to the default; only a missing key does.
        assertTrue(settings.getBoolean("FLAG", false));
        assertFalse(settings.getBoolean("other", true));
        assertTrue(settings.getBoolean("missing", true));
        assertEquals(42, settings.getInt("number", 0));
        assertEquals(42L, settings.getLong("Number", 0));
        // For numbers a non-numeric string does fall back: "x" returns the default 7.
        assertEquals(7, settings.getInt("Text", 7));
        assertEquals("fallback", settings.getString("missing", "fallback"));
        assertTrue(settings.containsKey("text"));
        assertFalse(settings.containsKey("missing"));
    }

    @Test
    public void firstRunIsRecordedOnce() {
        SettingManager settings = new SettingManager(context);
        // A fresh instance already holds hasConfig as true and firstInstallBuildNo as the app's
        // version code, with no put by the test.
        assertTrue(settings.getBoolean("hasConfig", false));
        assertEquals(VpnUtility.getVersionCode(context), settings.getInt("firstInstallBuildNo", -1));

        // Once the build number is present, a new instance keeps the stored 5 rather than writing
        // the version code again.
        settings.putString("firstInstallBuildNo", "5");
        assertEquals(5, new SettingManager(context).getInt("firstInstallBuildNo", -1));
    }

    @Test
    public void neitherKeysNorValuesAreStoredInPlain() {
        new SettingManager(context).putString("vpnPassword", "s3cret-value");
        // The whole map is read as text, and the key check uppercases it so the key name is absent
        // in every letter case.
        String stored = context.getSharedPreferences("192749305", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.toUpperCase().contains("VPNPASSWORD"));
        assertFalse(stored.contains("s3cret-value"));
        assertEquals("s3cret-value", new SettingManager(context).getString("vpnPassword", ""));
    }
}
