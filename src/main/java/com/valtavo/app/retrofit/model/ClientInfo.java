/*
 * Serializable account snapshot with value equality over all five fields, so two snapshots are
 * equal exactly when every field matches, nulls included.
 */
package com.valtavo.app.retrofit.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Account state from client/info; equal when every field is equal.
 */
public class ClientInfo implements Serializable {
    public Long bytes_used;
    public Long bytes_total;
    public Boolean premium;
    public String expiry_date;
    public String email;

    /**
     * A null premium flag counts as not premium.
     */
    public boolean isPremium() {
        return premium != null && premium;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClientInfo)) return false;
        ClientInfo that = (ClientInfo) o;
        // Objects.equals treats two nulls as equal, so snapshots with the same missing fields
        // match; hashCode uses the same five fields.
        return Objects.equals(bytes_used, that.bytes_used) && Objects.equals(bytes_total, that.bytes_total)
                && Objects.equals(premium, that.premium) && Objects.equals(expiry_date, that.expiry_date)
                && Objects.equals(email, that.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bytes_used, bytes_total, premium, expiry_date, email);
    }
}
