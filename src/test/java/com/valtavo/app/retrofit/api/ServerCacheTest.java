/*
 * Checks how ServerCache keeps a valid selection when the server list changes, and that both list
 * and selection are saved through ObjectStore. updateNetworkCache reports whether the new list
 * differs from the cached one, and the selection is checked again against each new list. After a
 * static reset the cache must load both back from storage.
 */
package com.valtavo.app.retrofit.api;

import com.valtavo.app.AppHarness;
import com.valtavo.app.config.ObjectStore;
import com.valtavo.app.retrofit.model.Network;
import com.valtavo.app.retrofit.model.Server;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ServerCacheTest extends AppHarness {

    static Server server(String label, String ip, boolean free) {
        Server s = new Server();
        s.label = label;
        s.ip = ip;
        s.country = "de";
        s.isFree = free;
        return s;
    }

    static Network network(Server... servers) {
        Network n = new Network();
        n.servers = new ArrayList<>(Arrays.asList(servers));
        return n;
    }

    @Test
    public void selectionFallsBackToWhatTheClientMayUse() throws Exception {
        // The first list selects the first server; the same list again reports no change.
        assertTrue(ServerCache.updateNetworkCache(network(server("A", "a", true), server("B", "b", true), server("P", "p", false))));
        assertEquals("A", ServerCache.getSelectedServer().label);
        assertFalse(ServerCache.updateNetworkCache(network(server("A", "a", true), server("B", "b", true), server("P", "p", false))));

        // Index 7 is out of range and index 2 is the non-free server, so both leave the first
        // server selected for this client.
        ServerCache.selectServer(7);
        assertEquals("A", ServerCache.getSelectedServer().label);
        ServerCache.selectServer(2);
        assertEquals("A", ServerCache.getSelectedServer().label);

        ServerCache.selectServer(1);
        // Server B is matched by its ip, so the selection follows it to its new position and takes
        // its new label.
        assertTrue(ServerCache.updateNetworkCache(network(server("C", "c", true), server("B renamed", "b", true))));
        assertEquals(1, ServerCache.getSelectedServerIndex());
        assertEquals("B renamed", ServerCache.getSelectedServer().label);

        // When the selected ip disappears the selection falls back to the first server, and a
        // position past the end returns null.
        assertTrue(ServerCache.updateNetworkCache(network(server("D", "d", true))));
        assertEquals("D", ServerCache.getSelectedServer().label);
        assertEquals(null, ServerCache.getServerByPosition(1));
    }

    /**
     * Compares the saved selection by label, treating a missing entry as not stored.
     */
    static boolean stored(String label) {
        Server stored = ObjectStore.loadObject("selected_server");
        return stored != null && label.equals(stored.label);
    }

    @Test
    public void storedNetworkAndSelectionSurviveARestart() throws Exception {
        ServerCache.updateNetworkCache(network(server("A", "a", true), server("B", "b", true)));
        // Saving happens asynchronously, so the test waits until both the network and the
        // selection are written before changing and resetting.
        waitUntil("stored", () -> ObjectStore.loadObject("network") != null && stored("A"));
        ServerCache.selectServer(1);
        waitUntil("selection stored", () -> stored("B"));
        // With static state cleared, the list and selection read below must come from storage.
        resetStatics();
        assertNotNull(ServerCache.getServers());
        assertEquals(2, ServerCache.getServers().size());
        assertEquals("B", ServerCache.getSelectedServer().label);
    }
}
