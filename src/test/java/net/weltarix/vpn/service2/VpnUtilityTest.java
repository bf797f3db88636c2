/*
 * Calls VpnUtility's static helpers directly, with no instance and, for events, a null context.
 * Encryption with a text key must give the same output for the same input and must round-trip only
 * under the same key. The diagnostics log is static and collects log, event and screen lines
 * alike, so its test clears it both before and after running.
 */
package net.weltarix.vpn.service2;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the shared helper that the protocol, the preferences, the licence check and the
 * usage events rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnUtilityTest {

    @Test
    public void textComesBackWithItsKeyOnly() throws Exception {
        // Encrypting the same key and text twice gives the same cipher text, and the plain word
        // LOGIN does not appear in it.
        String secret = VpnUtility.encryptString("key one", "{\"key\":\"LOGIN\"}");
        assertEquals(secret, VpnUtility.encryptString("key one", "{\"key\":\"LOGIN\"}"));
        assertFalse(secret.contains("LOGIN"));
        assertEquals("{\"key\":\"LOGIN\"}", VpnUtility.decryptString("key one", secret));
        // Decryption reports failure by returning an empty string: a wrong key, empty input and
        // text that is not cipher text all give "", and none of them throws.
        assertEquals("", VpnUtility.decryptString("key two", secret));
        assertEquals("", VpnUtility.decryptString("key one", ""));
        assertEquals("", VpnUtility.decryptString("key one", "not a cipher text"));

        byte[] table = VpnUtility.createShuffledByteTable();
        // Byte encryption round-trips a whole 256-entry table under the same key.
        assertArrayEquals(table, VpnUtility.decryptBytes("K3yV@lues", VpnUtility.encryptBytes("K3yV@lues", table)));
    }

    @Test
    public void byteTableIsAPermutationThatKeepsZero() {
        // Entry 0 stays 0, and after sorting the table holds each signed byte exactly once: i = 0
        // expects (byte) -128 and i = 255 expects 127.
        byte[] table = VpnUtility.createShuffledByteTable();
        assertEquals(0, table[0]);
        byte[] sorted = table.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < 256; i++)
            assertEquals((byte) (i - 128), sorted[i]);
        // Two calls give different orders, so the shuffle is not fixed.
        assertFalse(Arrays.equals(table, VpnUtility.createShuffledByteTable()));
    }

    @Test
    public void licenceCheckRefusesAnInstallWithoutAStore() {
        // With no installer recorded, and then with an installer that is not a store, the install
        // counts as unlicensed.
        assertFalse(VpnUtility.isLicensedInstall(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("net.weltarix.vpn", "com.example.sideloader");
        assertFalse(VpnUtility.isLicensedInstall(RuntimeEnvironment.getApplication()));
        // The two checks differ here: isTestMode reports false while isTestModeEnabled reports
        // true.
        assertFalse(VpnUtility.isTestMode());
        assertTrue(VpnUtility.isTestModeEnabled());
    }

    @Test
    public void rangeLabelsAndCountryNames() {
        // Durations are in milliseconds, and each lower bound is inclusive: 119999 falls under two
        // minutes, 120000 starts 2-10MIN, and four hours (14400000) lands in 180+MIN.
        assertEquals("0-2MIN", VpnUtility.bucketDuration(119_999));
        assertEquals("2-10MIN", VpnUtility.bucketDuration(120_000));
        assertEquals("180+MIN", VpnUtility.bucketDuration(4 * 3_600_000));
        // The two byte counts act together: 6 MiB and 5 MiB make 11 MiB, which reaches 10-100MB
        // although neither count does alone.
        assertEquals("10-100MB", VpnUtility.bucketTraffic(6 * 1048576, 5 * 1048576));
        assertEquals("5-10", VpnUtility.bucketCount(7));

        // Lowercase "de" still resolves to a name; "ALL" gets a non-empty name and "NA_PRO" an
        // empty one.
        assertEquals("Germany", VpnUtility.countryName("de"));
        assertNotEquals("", VpnUtility.countryName("ALL"));
        assertEquals("", VpnUtility.countryName("NA_PRO"));
    }

    @Test
    public void diagnosticsKeepTheRecentLines() {
        // Clearing first keeps lines from earlier tests out of the counts below.
        VpnUtility.clearDiagnostics();
        // Events and screen views land in the diagnostics as "EVENT/category: label" and
        // "SCREEN/name".
        VpnUtility.sendEvent(null, "Data Usage", "0-1MB");
        VpnUtility.sendScreenView(null, "Rate us");
        assertTrue(VpnUtility.getDiagnostics().contains("EVENT/Data Usage: 0-1MB"));
        assertTrue(VpnUtility.getDiagnostics().contains("SCREEN/Rate us"));

        // After 602 lines only the last 500 remain, so the oldest are dropped, including the
        // SCREEN line written first.
        for (int i = 0; i < 600; i++)
            VpnUtility.logDebug("Test", "line " + i);
        assertEquals(500, VpnUtility.getDiagnostics().split("\n").length);
        assertFalse(VpnUtility.getDiagnostics().contains("Rate us"));
        VpnUtility.clearDiagnostics();
        assertEquals("", VpnUtility.getDiagnostics());
    }

    @Test
    public void byteSearchesAndRandomLengths() {
        byte[] packet = "d1:ad2:id20:info_hash".getBytes();
        assertTrue(VpnUtility.byteArrayContainsString(packet, "info_hash"));
        assertFalse(VpnUtility.byteArrayContainsString(packet, "peer_id"));
        assertTrue(VpnUtility.byteArrayContainsBytes(packet, new byte[]{'d', '1'}));
        // Each of the 50 draws must have a length from 1 to 3, so an empty string is never
        // allowed.
        for (int i = 0; i < 50; i++) {
            int length = VpnUtility.randomAlphanumericUpTo(3).length();
            assertTrue(length >= 1 && length <= 3);
        }
    }
}
