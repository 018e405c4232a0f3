/*
 * Screen actions for choosing servers and plans, entering an email, logging in and showing the
 * related dialogs.
 */
package com.valtavo.app.activities.views;

import com.valtavo.app.retrofit.model.Plan;

public interface VpnView {
	void onServerSelected(int position);

	void purchasePlan(Plan plan);

	void onEmailEntered(String email);

	void showLoginDialog();

	void showPlansDialog();

	void showServersDialog();

	void onLoginSuccess();

}
