/*
 * Serializable server entry with value equality over its five fields, which Network's list
 * equality depends on.
 */
package com.valtavo.app.retrofit.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One VPN server of the network list; equal when every field is equal.
 */
public class Server implements Serializable {
    public String label;
    public String ip;
    public String country;
    public String flagIconLarge;
    public boolean isFree;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Server)) return false;
        Server that = (Server) o;
        // The primitive isFree is compared directly and the string fields with Objects.equals, so
        // nulls match nulls; hashCode covers the same five fields.
        return isFree == that.isFree && Objects.equals(label, that.label) && Objects.equals(ip, that.ip)
                && Objects.equals(country, that.country) && Objects.equals(flagIconLarge, that.flagIconLarge);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, ip, country, flagIconLarge, isFree);
    }
}
