package com.valtavo.app.retrofit.callback;

import com.valtavo.app.retrofit.model.Plan;

import java.util.ArrayList;

/**
 * Delivers the list of Plan objects a call returns, or an error.
 */
public interface PlansCallback extends BaseCallback {
    void onPlans(ArrayList<Plan> plans);
}
