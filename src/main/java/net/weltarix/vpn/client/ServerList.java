/*
 * Turns a JSON array of server objects into a list of ServerEntry and back. Entries with an empty
 * address are dropped while parsing. An empty input string leaves the list null.
 */
package net.weltarix.vpn.client;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.weltarix.vpn.service2.VpnUtility;

public class ServerList {

    private List<ServerEntry> servers = null;

    /**
     * Throws JSONException for text that is not a JSON array, and a ClassCastException when an
     * element is not an object.
     */
    public ServerList(String strServers) throws JSONException {
        if (strServers.length() > 0) {
            JSONArray objServerList = new JSONArray(strServers);
            if (objServerList != null) {
                servers = new ArrayList<ServerEntry>();
                for (int n = 0; n < objServerList.length(); n++) {
                    JSONObject objServer = (JSONObject) objServerList.get(n);
                    ServerEntry server = new ServerEntry(objServer);
                    if (server.address.length() > 0)
                        servers.add(server);
                }
            }
        }
    }

    /**
     * Keeps the given list itself, so later changes to it show up here.
     */
    public ServerList(final List<ServerEntry> servers) {
        this.servers = servers;
    }

    public List<ServerEntry> getServers() {
        return servers;
    }

    /**
     * A null list gives "[]". Any failure while building gives "".
     */
    public String toJsonString() {
        String strServers = "";
        JSONArray objServerList = new JSONArray();

        try {
            if (servers != null) {
                for (ServerEntry server : servers)
                    objServerList.put(server.toJSONObject());
            }

            strServers = objServerList.toString();
        } catch (Exception e) {
            strServers = "";
            VpnUtility.getExceptionMessage(e);
        }

        return strServers;
    }

}
