package com.valtavo.app.activities.views;

import com.valtavo.app.retrofit.model.Plan;

public interface VpnView {
	void showPlanStatus(int status);

	void showPlan(Plan plan);

	void showMessage(String errorMessage);

	void showProgress();

	void hideProgress();

	void showRetry();

	void showEmpty();

}
