/*
 * Checks how ConnectionManager and ServerList read a JSON server list, bucket ping times, rank
 * servers, merge a new list into the stored one and build the location menu. Each test writes a
 * list under the "ServerList" setting and then constructs a ConnectionManager, which picks up
 * whatever is stored at that moment. Marks and updates are written back to the same
 * SettingManager, so a manager built later sees them. setUp makes a new SettingManager before
 * every test, and all managers in a test share it.
 */
package net.weltarix.vpn.client;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import net.weltarix.vpn.service2.SettingManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Server list parsing, ping buckets, server ranking, list merging and the location menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * The store every ConnectionManager in a test reads from and writes to; a manager only sees
     * what was stored before it was constructed.
     */
    private SettingManager settings;

    @Before
    public void setUp() {
        settings = new SettingManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a minimal entry with fixed ports. Because JSONObject.put returns the same object,
     * callers chain more fields onto it, such as freeSlots, pingLen, lastUpdated, lastError and
     * lastSuccess.
     */
    private static JSONObject server(String address, String location) throws Exception {
        return new JSONObject().put("address", address).put("location", location).put("vpnPort", 1194).put("configPort", 8080);
    }

    /**
     * The list is stored before the constructor runs because the manager reads the setting when it
     * is built. Each call replaces the stored list, so every assertion in the ranking test starts
     * from exactly the servers it passes.
     */
    private ConnectionManager managerWith(JSONObject... servers) {
        settings.putString("ServerList", new JSONArray(Arrays.asList(servers)).toString());
        return new ConnectionManager(settings);
    }

    @Test
    public void parsingDropsEntriesWithoutAnAddress() throws Exception {
        // The second entry has no address, so only one entry survives. Fields the first entry
        // lacks take defaults, location "" and vpnPort 0, while its pingLen of 300 comes through
        // unchanged.
        ServerList list = new ServerList("[{\"address\":\"10.0.0.1\",\"pingLen\":300},{\"location\":\"DE\"}]");
        assertEquals(1, list.getServers().size());
        ServerEntry entry = list.getServers().get(0);
        assertEquals(300, entry.pingLen);
        assertEquals("", entry.location);
        assertEquals(0, entry.vpnPort);
        // Serializing with toJsonString and parsing again keeps the address.
        assertEquals("10.0.0.1", new ServerList(list.toJsonString()).getServers().get(0).address);
        // Empty text leaves the list null, yet toJsonString still yields an empty JSON array.
        assertNull(new ServerList("").getServers());
        assertEquals("[]", new ServerList("").toJsonString());
    }

    @Test
    public void pingTimesFallIntoBuckets() throws Exception {
        // The entry is built from empty JSON, so setPingLen is the only thing that changes between
        // cases.
        ServerEntry entry = new ServerEntry(new JSONObject());
        // Each pair is {measured time, stored bucket}: 50 is raised to 100, 250 and 999 round down
        // to the hundred, 1999 and 4999 round down to the thousand, and 7000 is capped at 5000.
        long[][] cases = {{50, 100}, {250, 200}, {999, 900}, {1999, 1000}, {4999, 4000}, {7000, 5000}};
        for (long[] c : cases) {
            entry.setPingLen(c[0]);
            assertEquals(c[1], entry.pingLen);
        }
    }

    @Test
    public void rankingPrefersActiveFreeErrorlessFastServers() throws Exception {
        // No stored list: no server, and no crash.
        assertNull(new ConnectionManager(settings).selectServer("ALL"));
        // Timestamps are offsets from the current clock: 3,600,000 ms is one hour, 60,000 ms one
        // minute, 1000 ms one second.
        long now = System.currentTimeMillis();
        // An entry not updated for an hour ranks after a fresh one.
        assertEquals("b", managerWith(server("a", "US").put("lastUpdated", now - 3_600_000), server("b", "US")).selectServer("ALL").address);
        // More free slots first, in tens, up to 50.
        assertEquals("b", managerWith(server("a", "US").put("freeSlots", 19), server("b", "US").put("freeSlots", 20)).selectServer("ALL").address);
        // 19 slots counts as 10 and 20 counts as 20, which is why b wins the line above. Here 50
        // and 90 both reach the 50 cap, so the slots tie and a wins on its 100 ms ping against
        // 200.
        assertEquals("a", managerWith(server("a", "US").put("freeSlots", 50).put("pingLen", 100), server("b", "US").put("freeSlots", 90).put("pingLen", 200)).selectServer("ALL").address);
        // An error in the last five minutes loses the slot bonus; an old error only breaks ties.
        assertEquals("b", managerWith(server("a", "US").put("freeSlots", 30).put("lastError", now - 60_000), server("b", "US").put("freeSlots", 10)).selectServer("ALL").address);
        // Both servers are otherwise equal; only a's hour-old error separates them.
        assertEquals("b", managerWith(server("a", "US").put("lastError", now - 3_600_000), server("b", "US")).selectServer("ALL").address);
        // Then the shorter ping, then the older success.
        assertEquals("b", managerWith(server("a", "US").put("pingLen", 500), server("b", "US").put("pingLen", 100)).selectServer("ALL").address);
        // The pings tie, so the older lastSuccess wins: b's is 1000 ms earlier.
        assertEquals("b", managerWith(server("a", "US").put("lastSuccess", now), server("b", "US").put("lastSuccess", now - 1000)).selectServer("ALL").address);
        // A location picks among its own servers only; case does not matter.
        assertEquals("c", managerWith(server("a", "US"), server("c", "DE")).selectServer("de").address);
        assertNull(managerWith(server("a", "US")).selectServer("GB"));
    }

    @Test
    public void errorsAndSuccessesAreStampedAndKeptThroughAnUpdate() throws Exception {
        // Both marks go through the manager, and the manager built next sees them, so markError
        // and markSuccess persist to the settings.
        ConnectionManager manager = managerWith(server("a", "US"), server("b", "US"));
        manager.markError(manager.getServers("ALL").get(0));
        manager.markSuccess(manager.getServers("ALL").get(1));

        ConnectionManager reloaded = new ConnectionManager(settings);
        // The new list holds three servers. "A" differs from the marked "a" only in case and moves
        // to DE; "b" comes back with vpnPort 443.
        reloaded.updateServerList(new JSONArray(Arrays.asList(server("A", "DE"), server("b", "US").put("vpnPort", 443), server("c", "GB"))).toString());

        // A third manager reads back the list that updateServerList stored.
        ConnectionManager merged = new ConnectionManager(settings);
        // The stored list is the new one: three entries, not the old two.
        assertEquals(3, merged.getServers("ALL").size());
        // The only DE entry is "A", and it still carries an error stamp.
        assertTrue(merged.getServers("DE").get(0).lastError > 0);
        // The US entry now has a lastSuccess of 0.
        assertEquals(0, merged.getServers("US").get(0).lastSuccess);
        // The US entry takes its port from the new list rather than the stored one.
        assertEquals(443, merged.getServers("US").get(0).vpnPort);
    }

    @Test
    public void locationsAreRankedByServerCountWithAllFirst() throws Exception {
        // The expected order follows from the counts: DE appears three times ("DE", "de", "DE"),
        // lowercase "us" is listed as "US", and US, GB and US_PRO have one each and keep list
        // order. The NA and EU entries do not appear.
        ConnectionManager manager = managerWith(server("1", "us"), server("2", "DE"), server("3", "de"), server("4", "NA"), server("5", "GB"), server("6", "DE"), server("7", "EU"), server("8", "US_PRO"));
        assertArrayEquals(new String[]{"ALL", "DE", "US", "GB", "US_PRO"}, manager.getLocations(null));
        // A manager built with null settings offers only the lowercase "all".
        assertArrayEquals(new String[]{"all"}, new ConnectionManager(null).getLocations(null));
    }
}
