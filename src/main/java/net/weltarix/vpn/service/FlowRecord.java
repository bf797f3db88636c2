package net.weltarix.vpn.service;

import android.content.pm.ApplicationInfo;

/**
 * Traffic between two IPv4 addresses, as counted by TrafficMonitor: its totals, the app that owns
 * it once resolved, the approval answer (0 unknown, 1 approved, 2 not approved), the reason it
 * was flagged and the size tiers already reported.
 */
public class FlowRecord {

    public String sourceAddress;
    public String destAddress;
    public long packetCount = 0;
    public long byteCount = 0;
    public ApplicationInfo appInfo = null;
    public int approval = 0;
    public String reason = "";
    public boolean reached100Mb = false;
    public boolean reached250Mb = false;
    public boolean reached500Mb = false;
    public boolean reached1000Mb = false;
    public boolean reached2000Mb = false;
    public boolean reached4000Mb = false;

    public FlowRecord(String sourceAddress, String destAddress) {
        this.sourceAddress = sourceAddress;
        this.destAddress = destAddress;
    }
}
