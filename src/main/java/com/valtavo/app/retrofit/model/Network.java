/*
 * Wraps the server list; two networks are equal when their lists hold equal servers in the same
 * order, and a null list matches only null.
 */
package com.valtavo.app.retrofit.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * The server list from the network call.
 */
public class Network implements Serializable {
    public List<Server> servers;

    @Override
    public boolean equals(Object o) {
        return o instanceof Network && Objects.equals(servers, ((Network) o).servers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(servers);
    }
}
