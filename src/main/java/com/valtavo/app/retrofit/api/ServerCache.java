/*
 * Keeps the server list and the user's chosen server in static fields backed by ObjectStore
 * records. The list comes from the cached network, loaded from the "network" record on demand and
 * replaced by updateNetworkCache when ApiRepository fetches a different one. The selection is
 * saved under "selected_server" and defaults to the first server. It is pushed back to the first
 * server when a non-premium client holds a non-free server, or when a new list no longer contains
 * its ip.
 */
package com.valtavo.app.retrofit.api;

import timber.log.Timber;

import com.valtavo.app.config.ObjectStore;
import com.valtavo.app.retrofit.model.Network;
import com.valtavo.app.retrofit.model.Server;
import com.valtavo.app.service.VpnMessage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ServerCache {
    static Network cachedNetwork;
    /**
     * Points at the list inside cachedNetwork once either is loaded or updated.
     */
    static List<Server> servers;
    static Server selectedServer;

    /**
     * A null or empty list is refilled from the cached network; the result may still be null when
     * no network has been stored.
     */
    public static List<Server> getServers() {
        if (servers == null || servers.isEmpty()) {
            Network networkInfo = loadCachedNetwork();
            if (networkInfo != null && networkInfo.servers != null) {
                servers = networkInfo.servers;
            }
        }
        return servers;
    }

    /**
     * Out-of-range indexes are ignored. The choice is saved only when ip or label differ from the
     * current one, so reselecting the same server writes nothing.
     */
    public static void selectServer(int i) {
        List<Server> serverList = getServers();
        if (serverList != null && serverList.size() > i) {
            Server server = serverList.get(i);
            if (selectedServer == null || !selectedServer.ip.equals(server.ip) || !selectedServer.label.equals(server.label)) {
                selectedServer = server;
                ObjectStore.saveObjectAsync(selectedServer, "selected_server");
                Timber.d("setSelectedServer %d", i);
            }
        }
    }

    public static Server getSelectedServer() {
        if (selectedServer == null) {
            selectedServer = (Server) ObjectStore.loadObject("selected_server");
        }
        // Nothing stored yet: fall back to the first server, if the list has one.
        if (selectedServer == null) {
            selectServer(0);
        }
        if (selectedServer != null) {
            Timber.d("getSelectedServer %s %s %s", selectedServer.label, selectedServer.label, selectedServer.ip);
            // A non-premium client on a paid server falls back to the first server
            if (!ApiRepository.isActive() && !selectedServer.isFree) {
                Server result = getServerByPosition(0);
                if (result != null) {
                    Timber.d("serverResult %s", result.label);
                    selectServer(0);
                }
            }
        }
        return selectedServer;
    }

    /**
     * Looks up by equals first; when that fails the server is matched by ip alone, which also
     * makes the matched entry the selection. Returns -1 with no selection, no list or no match.
     */
    public static int getSelectedServerIndex() {
        Server server = getSelectedServer();
        if (server != null) {
            List<Server> serverList = getServers();
            if (serverList != null) {
                int idx = serverList.indexOf(server);
                if (idx < 0) {
                    Timber.d("selected server is not found in the list %s %s %s", server.ip, server.label, server.country);
                    return findServerIndex(server);
                }
                return idx;
            }
        }
        return -1;
    }


    /**
     * Matches by ip only, so an entry with a new label but the same ip still counts, and selecting
     * it stores the new label.
     */
    private static int findServerIndex(Server server) {
        if (server != null) {
            int counter = 0;
            for (Server s : servers) {
                if (s.ip.equals(server.ip)) {
                    selectServer(counter);
                    return counter;
                }
                counter++;
            }
        }
        return -1;
    }

    /**
     * Null for a negative index, an index past the end, or when no list is loaded.
     */
    public static Server getServerByPosition(int i) {
        Timber.d("getServerByPos pos " + i);
        List<Server> serverList = getServers();
        if (serverList == null || i < 0 || i >= serverList.size()) {
            Timber.e("getServerByPos returns null");
            return null;
        } else if (serverList.size() > i) {
            return serverList.get(i);
        } else {
            return null;
        }
    }

    /**
     * Loads the stored network once; a record without a server list is discarded, so loading is
     * tried again on the next call.
     */
    static Network loadCachedNetwork() {
        if (cachedNetwork == null) {
            cachedNetwork = (Network) ObjectStore.loadObject("network");
            if (cachedNetwork != null) {
                Timber.d("recoverServers recovered");
                Timber.d("recoverServers isRecovered %b", Boolean.valueOf(cachedNetwork.servers != null));
                if (cachedNetwork.servers == null) {
                    cachedNetwork = null;
                    Timber.d("networkCached.servers = null !!!");
                }
            }
        }
        return cachedNetwork;
    }

    /**
     * Returns true only when the new network differs from the cached one; it then replaces the
     * memory and disk copies and the server list.
     */
    static boolean updateNetworkCache(Network networkNew) {
        boolean isUpdated = false;
        if (networkNew != null) {
            boolean removeCache = false;
            Network networkCached = loadCachedNetwork();
            if (networkCached == null || !networkCached.equals(networkNew)) {
                removeCache = true;
            } else {
                Timber.i("updateNetworkCache was not updated");
            }
            if (removeCache) {
                ServerCache.cachedNetwork = networkNew;
                servers = networkNew.servers;
                ObjectStore.saveObjectAsync(networkNew, "network");
                Timber.i("updateNetworkCache updated");
                // If the selected server's ip is missing from the new list, the first server is
                // selected and subscribers are told through the event bus.
                if (findServerIndex(ServerCache.getSelectedServer()) == -1) {
                    ServerCache.selectServer(0);
                    EventBus.getDefault().post(VpnMessage.MSG_SELECTED_SERVER_UPDATED);
                }
                isUpdated = true;
            }

        }
        return isUpdated;
    }

}
