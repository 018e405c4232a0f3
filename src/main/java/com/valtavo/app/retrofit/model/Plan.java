/*
 * Serializable subscription plan with value equality across its seven fields and a text label for
 * its period.
 */
package com.valtavo.app.retrofit.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A subscription plan; nameid is its store sku and period its length in months.
 */
public class Plan implements Serializable {
    public String nameid;
    public Integer packageId;
    public String price;
    public String currency;
    public String title;
    public Integer period;
    public Integer active_devices;

    /**
     * "1 month", "12 months"; empty when the period is unknown.
     */
    public String formatPeriodMonths() {
        if (period == null) {
            return "";
        }
        // Only exactly 1 is singular: 1 gives "1 month", 0 gives "0 months" and 12 gives "12
        // months".
        return period + (period == 1 ? " month" : " months");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plan)) return false;
        Plan that = (Plan) o;
        // All seven fields must match, with nulls counted as equal, so a change in price alone
        // makes two plans unequal; hashCode hashes the same fields.
        return Objects.equals(nameid, that.nameid) && Objects.equals(packageId, that.packageId)
                && Objects.equals(price, that.price) && Objects.equals(currency, that.currency)
                && Objects.equals(title, that.title) && Objects.equals(period, that.period)
                && Objects.equals(active_devices, that.active_devices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nameid, packageId, price, currency, title, period, active_devices);
    }
}
