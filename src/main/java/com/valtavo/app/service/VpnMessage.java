/*
 * Event codes exchanged over EventBus; postMessageWithArgs sends a constant's ordinal, so the
 * order of the constants matters.
 */
package com.valtavo.app.service;

public enum VpnMessage {
    MSG_REVOKE_VPN,
    MSG_DISCONNECT_VPN,
    MSG_UPDATE_SERVERS,
    MSG_UPDATE_CLIENT_INFO,
    MSG_GET_TOKEN,
    MSG_GET_PLANS,
    MSG_GET_ACCESS_AND_CONNECT,
    MSG_SHOW_ERROR_MESSAGE,
    MSG_CLIENT_INFO_UPDATED,
    MSG_PLANS_FETCHED,
    MSG_SERVERS_UPDATED,
    MSG_SELECTED_SERVER_UPDATED,
    MSG_ACCESS_GOTTEN,
    MSG_ACCESS_FAILED,
    MSG_ACCESS_REQUESTING,
    MSG_BYTES_SPENT_UPDATED
}
