/*
 * Keeps a list of VPN servers, read from stored settings as a JSON array, and picks one to connect
 * to. The constructor loads the list once. updateServerList merges in a fresh list and keeps each
 * known server's error, success and ping history. markError and markSuccess stamp the current time
 * on the matching entry and save the whole list back. selectServer ranks a location's servers and
 * picks at random among the best; getLocations builds a location menu ordered by server count.
 * Entries match by address (ignoring case), VPN port and config port.
 */
package net.weltarix.vpn.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.weltarix.vpn.service2.SettingManager;
import net.weltarix.vpn.service2.VpnUtility;

public class ConnectionManager {

    /**
     * Stays null until a non-empty stored list parses, so every public method first checks it for
     * null.
     */
    private ServerList serverList = null;
    private SettingManager preferences = null;

    /**
     * With null preferences nothing is loaded, so getServers returns an empty list and
     * selectServer returns null.
     */
    public ConnectionManager(final SettingManager preferences) {
        this.serverList = null;

        if (preferences != null) {
            this.preferences = preferences;
            loadServerList();
        }
    }

    public void clear() {
        this.serverList = null;
    }

    /**
     * Tries the "ServerList" setting first and falls back to "ServerList_Backup" only when the
     * first is empty. Any parse failure is logged and leaves the list null rather than half-built.
     */
    private void loadServerList() {
        try {
            VpnUtility.logDebug("ConnectionManager", "initServerList -> starting");
            String strServerList = this.preferences.getString("ServerList", "");
            if (strServerList.length() == 0)
                strServerList = this.preferences.getString("ServerList_Backup", "");
            if (strServerList.length() > 0)
                this.serverList = new ServerList(strServerList);
        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
            this.serverList = null;
        }
    }

    /**
     * For "ALL" this returns the ServerList's own list, not a copy, so a caller that sorts or
     * edits it changes the stored order; any other location gets a new list of entries whose
     * location matches, ignoring case.
     */
    public List<ServerEntry> getServers(final String location) {
        List<ServerEntry> filteredServers = new ArrayList<ServerEntry>();
        if (serverList == null)
            return filteredServers;

        if (location.equalsIgnoreCase("ALL"))
            filteredServers = serverList.getServers();
        else {
            for (ServerEntry server : serverList.getServers()) {
                if (server.location.equalsIgnoreCase(location))
                    filteredServers.add(server);
            }
        }

        return filteredServers;
    }

    /**
     * Does nothing unless a list is already loaded and the new string is non-empty. Entries are
     * taken from the new string, so address, location, freeSlots and lastUpdated come from it,
     * while lastError, lastSuccess and pingLen are copied from the first old entry with the same
     * address and ports. On any exception the current list stays as it was.
     */
    public void updateServerList(String serverList) {
        try {
            if (this.serverList != null && this.serverList.getServers() != null && serverList.length() > 0) {
                ServerList newServerList = new ServerList(serverList);
                for (ServerEntry newServer : newServerList.getServers()) {
                    for (ServerEntry server : this.serverList.getServers()) {
                        if (newServer.address.equalsIgnoreCase(server.address) && newServer.vpnPort == server.vpnPort && newServer.configPort == server.configPort) {
                            newServer.lastError = server.lastError;
                            newServer.lastSuccess = server.lastSuccess;
                            newServer.pingLen = server.pingLen;
                            break;
                        }
                    }
                }

                saveServerList(newServerList);
            }
        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }
    }

    /**
     * Writes the JSON form to settings and then makes this list the in-memory one, so later marks
     * and selections work on it.
     */
    public void saveServerList(ServerList serverList) {
        String strServerList = serverList.toJsonString();
        preferences.putString("serverList", strServerList);
        this.serverList = serverList;
    }

    /**
     * Only the first matching entry gets the current time as lastError; the list is saved even
     * when nothing matched.
     */
    public void markError(ServerEntry selectedServer) {
        if (serverList == null || serverList.getServers() == null || serverList.getServers().size() == 0 || selectedServer == null)
            return;

        for (ServerEntry server : serverList.getServers()) {
            if (selectedServer.address.equalsIgnoreCase(server.address) && selectedServer.vpnPort == server.vpnPort && selectedServer.configPort == server.configPort) {
                server.lastError = new Date().getTime();
                break;
            }
        }

        saveServerList(serverList);
    }

    /**
     * Same matching as markError, but stamps lastSuccess instead.
     */
    public void markSuccess(ServerEntry selectedServer) {
        if (serverList == null || serverList.getServers() == null || serverList.getServers().size() == 0 || selectedServer == null)
            return;

        for (ServerEntry server : serverList.getServers()) {
            if (selectedServer.address.equalsIgnoreCase(server.address) && selectedServer.vpnPort == server.vpnPort && selectedServer.configPort == server.configPort) {
                server.lastSuccess = new Date().getTime();
                break;
            }
        }

        saveServerList(serverList);
    }

    /**
     * Returns null when the location has no servers. For "ALL" the sort reorders the stored list
     * itself.
     */
    public ServerEntry selectServer(final String location) {
        ServerEntry selectedServer = null;
        List<ServerEntry> servers = getServers(location);

        if (servers != null && servers.size() > 0) {
            long currDate = new Date().getTime();
            // Cut-offs for the comparator: updated within 6 minutes counts as active, an error
            // within 5 minutes counts as recent, and errors older than 48 hours are ignored.
            long activeSince = currDate - (6 * 60 * 1000L);
            long recentErrorSince = currDate - (5 * 60 * 1000L);
            long errorExpiry = currDate - (48 * 60 * 60 * 1000L);

            try {
                // Recently updated servers first, then by free slots, recent errors, ping and last success
                Collections.sort(servers, new Comparator() {

                    @Override
                    public int compare(Object one, Object two) {
                        ServerEntry oneEntry = (ServerEntry) one;
                        ServerEntry twoEntry = (ServerEntry) two;

                        // A smaller rank sorts first. freeSlots of 47 gives 4 and then -4, so more
                        // free slots means an earlier place.
                        int oneSlotRank = oneEntry.freeSlots / 10;
                        int twoSlotRank = twoEntry.freeSlots / 10;
                        oneSlotRank *= -1;
                        twoSlotRank *= -1;

                        // A lastUpdated of 0 counts as active too, so entries with no update time
                        // are not pushed back.
                        int oneActive = oneEntry.lastUpdated > activeSince || oneEntry.lastUpdated == 0 ? 1 : 0;
                        int twoActive = twoEntry.lastUpdated > activeSince || twoEntry.lastUpdated == 0 ? 1 : 0;

                        if (oneActive > twoActive)
                            return -1;
                        else if (oneActive < twoActive)
                            return 1;

                        Long oneErrorValue = oneEntry.lastError;
                        Long twoErrorValue = twoEntry.lastError;

                        // A recent error drops the rank to 0, behind any server with 10 or more
                        // free slots.
                        if (oneErrorValue > recentErrorSince) oneSlotRank = 0;
                        if (twoErrorValue > recentErrorSince) twoSlotRank = 0;

                        // Ranks are clamped at -5, so 50 free slots and 120 free slots tie and the
                        // later keys decide between them.
                        if (oneSlotRank < -5) oneSlotRank = -5;
                        if (twoSlotRank < -5) twoSlotRank = -5;

                        if (oneSlotRank > twoSlotRank)
                            return 1;
                        else if (oneSlotRank < twoSlotRank)
                            return -1;

                        // Errors older than 48 hours count as no error. Otherwise an earlier error
                        // time sorts first.
                        if (oneErrorValue < errorExpiry) {
                            oneErrorValue = 0L;
                        }

                        if (twoErrorValue < errorExpiry) {
                            twoErrorValue = 0L;
                        }

                        if (oneErrorValue > twoErrorValue)
                            return 1;
                        else if (oneErrorValue < twoErrorValue)
                            return -1;

                        if (oneEntry.pingLen > twoEntry.pingLen)
                            return 1;
                        else if (oneEntry.pingLen < twoEntry.pingLen)
                            return -1;

                        // The variables are reused for lastSuccess, and the earlier success time
                        // sorts first.
                        oneErrorValue = oneEntry.lastSuccess;
                        twoErrorValue = twoEntry.lastSuccess;

                        if (oneErrorValue > twoErrorValue)
                            return 1;
                        else if (oneErrorValue < twoErrorValue)
                            return -1;

                        return 0;
                    }

                });
            } catch (Exception e) {
                // A failed sort is only logged, and the pick below still runs on whatever order
                // the list has.
                VpnUtility.getExceptionMessage(e);
            }

            // Pick randomly among the best-ranked fifth of the list
            int rndIndex = new Random().nextInt((servers.size() / 5 + 1));
            // The bound is size/5+1: 12 servers give 3, so one of indexes 0 to 2 is chosen; 1 to 4
            // servers always give index 0.
            selectedServer = servers.get(rndIndex);

            VpnUtility.logInfo("ConnectionManager", "Server selected: " + selectedServer.address + " pingLen: " + String.valueOf(selectedServer.pingLen));
        }

        return selectedServer;
    }

    /**
     * With no list loaded this returns just {"all"}. Otherwise it returns "ALL" followed by
     * upper-cased location names, ordered by how many servers each has.
     */
    public String[] getLocations(Context ctx) {
        String[] locations = new String[]{"all"};
        try {
            if (serverList != null) {
                List<LocationCounter> counters = new ArrayList<>();
                // The count of 100000 keeps "ALL" ahead of every real location after the sort by
                // descending count.
                counters.add(new LocationCounter("ALL", 100000));

                for (ServerEntry server : serverList.getServers()) {
                    // Upper-cases with the device locale, so counters merge names that differ only
                    // in case.
                    String location = server.location.toUpperCase(Locale.getDefault());
                    // Entries with location "NA", or with no country name, are left out of the menu.
                    if (location.equalsIgnoreCase("NA") || VpnUtility.countryName(location.replace("_PRO", "")).length() == 0)
                        continue;

                    boolean found = false;
                    for (LocationCounter counter : counters) {
                        if (counter.name.equalsIgnoreCase(location)) {
                            counter.increment();
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        counters.add(new LocationCounter(location));
                }

                Collections.sort(counters, new Comparator() {
                    @Override
                    public int compare(Object one, Object two) {
                        LocationCounter oneEntry = (LocationCounter) one;
                        LocationCounter twoEntry = (LocationCounter) two;

                        if (oneEntry.count > twoEntry.count)
                            return -1;
                        else if (oneEntry.count < twoEntry.count)
                            return 1;
                        else return 0;
                    }
                });

                int x = 0;
                locations = new String[counters.size()];
                for (LocationCounter locCountData : counters)
                    locations[x++] = locCountData.name;

                counters.clear();
            }
        } catch (Exception e) {
            VpnUtility.getExceptionMessage(e);
        }

        return locations;
    }

    /**
     * A location name and how many servers it has. Entries start at 1 when first seen, and the
     * "ALL" entry is given a fixed count.
     */
    private class LocationCounter {

        String name = "";
        int count = 0;

        private LocationCounter(final String name) {
            this.name = name;
            this.count = 1;
        }

        private LocationCounter(final String name, final int count) {
            this.name = name;
            this.count = count;
        }

        private void increment() {
            count++;
        }

    }

}
