/*
 * Holds one server as parsed from, and written back to, a JSON object. Connection data (address,
 * location, ports) sits beside history and load data (last error, last success, ping, free slots,
 * last update) that the connection code reads and updates. Fields missing from the JSON keep their
 * zero or empty defaults.
 */
package net.weltarix.vpn.client;

import org.json.JSONException;
import org.json.JSONObject;

import net.weltarix.vpn.service2.VpnUtility;

public class ServerEntry {

    public String address = "";
    public String location = "";
    public int vpnPort = 0;
    public int configPort = 0;
    /**
     * Times are epoch milliseconds, and 0 means never.
     */
    public long lastError = 0L;
    public long lastSuccess = 0L;
    public int pingLen = 0;
    public int freeSlots = 0;
    public long lastUpdated = 0L;

    /**
     * Reads only the keys that are present. A key holding a value of the wrong type throws
     * JSONException to the caller.
     */
    public ServerEntry(JSONObject objServer) throws JSONException {
        if (objServer.has("address"))
            this.address = objServer.getString("address");

        if (objServer.has("location"))
            this.location = objServer.getString("location");

        if (objServer.has("vpnPort"))
            this.vpnPort = objServer.getInt("vpnPort");

        if (objServer.has("configPort"))
            this.configPort = objServer.getInt("configPort");

        if (objServer.has("lastError"))
            this.lastError = objServer.getLong("lastError");

        if (objServer.has("lastSuccess"))
            this.lastSuccess = objServer.getLong("lastSuccess");

        if (objServer.has("pingLen"))
            this.pingLen = objServer.getInt("pingLen");

        if (objServer.has("freeSlots"))
            this.freeSlots = objServer.getInt("freeSlots");

        if (objServer.has("lastUpdated"))
            this.lastUpdated = objServer.getLong("lastUpdated");
    }

    /**
     * Returns null if building the object fails.
     */
    public JSONObject toJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("address", this.address);
            json.put("location", this.location);
            json.put("vpnPort", this.vpnPort);
            json.put("configPort", this.configPort);
            json.put("lastError", this.lastError);
            json.put("lastSuccess", this.lastSuccess);
            json.put("pingLen", this.pingLen);
            json.put("freeSlots", this.freeSlots);
            json.put("lastUpdated", this.lastUpdated);
        } catch (Exception e) {
            json = null;
            VpnUtility.getExceptionMessage(e);
        }
        return json;
    }

    /**
     * Buckets a measured ping: below 1000 it is cut down to whole hundreds with a minimum of 100,
     * from 1000 to 4999 it is cut down to whole thousands, and 5000 or more gives 5000. The
     * division is on longs, so 250 gives 200, 1800 gives 1000, 50 gives 100, and 4999 gives 4000.
     */
    public void setPingLen(final long pingLen) {
        int finalPingLen = 0;

        if (pingLen < 5000) {
            if (pingLen < 1000) {
                long x = Math.round((double) (pingLen / 100));
                finalPingLen = (int) (x * 100d);
                if (finalPingLen == 0)
                    finalPingLen = 100;
            } else {
                long x = Math.round((double) (pingLen / 1000));
                finalPingLen = (int) (x * 1000d);
                if (finalPingLen == 0)
                    finalPingLen = 1000;
            }
        } else finalPingLen = 5000;

        this.pingLen = finalPingLen;
    }

}
