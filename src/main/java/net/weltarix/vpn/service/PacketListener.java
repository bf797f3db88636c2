/*
 * Callback receiving an event id, a parameter string and the related server entry.
 */
package net.weltarix.vpn.service;

import net.weltarix.vpn.client.ServerEntry;

public interface PacketListener {

    void onEvent(int eventId, String params, ServerEntry server);
}
