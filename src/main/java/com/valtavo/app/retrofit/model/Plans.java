package com.valtavo.app.retrofit.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The plans offered to this client, with the number of its active devices.
 */
public class Plans implements Serializable {
    public ArrayList<Plan> plans;
    public Integer active_devices;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Plans)) return false;
        Plans that = (Plans) o;
        return Objects.equals(plans, that.plans) && Objects.equals(active_devices, that.active_devices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(plans, active_devices);
    }
}
