/*
 * Hosts the VPN main screen. It adds MainActivityFragment under its tag and drives it from
 * VpnMessage events posted on EventBus, from user actions and from callbacks of the base VPN
 * activity. Connect and disconnect requests go to the VPN service through sendVpnServiceRequest,
 * and the access, server and client-info messages that come back update the fragment's state and
 * the shared progress bar. Events arrive only between onStart, which registers with EventBus, and
 * onStop, which unregisters. Alongside this it sets up ads, two offer app walls, a launch-counted
 * rate prompt, error snackbars and the login, email, plan and server dialogs.
 */
package com.valtavo.app.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.crashlytics.android.Crashlytics;
import com.initlib.Initializer;
import com.orsdk.offersrings.appwall.AppWallErrorListener;
import com.orsdk.offersrings.appwall.AppWallLoadListener;
import com.orsdk.offersrings.appwall.style.AppWallStyleBuilder;
import com.orsdk.offersrings.core.OffersRing;
import com.staticads.lib.AdsManager;
import com.staticads.lib.BannerPosition;
import com.valtavo.app.activities.base.VpnActivityAbstract;
import com.valtavo.app.activities.views.VpnView;
import com.valtavo.app.dialogs.ChoosePlanFragment;
import com.valtavo.app.dialogs.EmailFragment;
import com.valtavo.app.dialogs.LoginDialogFragment;
import com.valtavo.app.dialogs.ServerSelectFragment;
import com.valtavo.app.fragments.MainActivityFragment;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.TokenStore;
import com.valtavo.app.retrofit.callback.CompletionCallback;
import com.valtavo.app.retrofit.model.Plan;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.app.vpn.VpnUtils;
import timber.log.Timber;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import io.fabric.sdk.android.Fabric;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.mobilytics.AdSettings;
import org.mobilytics.ads.AdEventListener;
import org.mobilytics.ads.AdsController;
import org.mobilytics.ads.InitListener;
import org.mobilytics.ads.LoadListener;
import org.mobilytics.core.CoreLog;

public class MainActivity extends VpnActivityAbstract implements VpnView {
    private static final String TAG = MainActivity.class.getSimpleName();
    ProgressBar progressBar;
    CoordinatorLayout coordinatorLayout;
    Snackbar snackbar;
    /**
     * Holds the last message passed to showErrorMessage, so the same text is not shown twice in a
     * row. onStart and every handled menu action reset it to empty, which also means an empty
     * message is skipped from the start.
     */
    String lastError = "";
    /**
     * Set in initOffersRing and stays null if the OffersRing constructor throws there.
     */
    private OffersRing offersRing = null;


    /**
     * Runs on the main thread and hands generic Message events to the base class's handleMessage
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message event) {
        Timber.d("onMessageEvent %s", event.what);
        super.handleMessage(event);
    }

    /**
     * Maps each listed VpnMessage to its UI handler. Values not listed, such as the requests this
     * activity itself sends to the service, match no case and are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VpnMessage event) {
        Timber.d("onMessageEvent " + event.name());
        switch (event) {
            case MSG_ACCESS_REQUESTING:
                notifyAccessRequesting();
                break;

            case MSG_SERVERS_UPDATED:
                onServersUpdated();
                break;

            case MSG_SELECTED_SERVER_UPDATED:
                onSelectedServerUpdated();
                break;

            case MSG_ACCESS_FAILED:
                onAccessFailed();
                break;

            case MSG_ACCESS_GOTTEN:
                onAccessGranted();
                break;

            case MSG_PLANS_FETCHED:
                refreshPlans();
                break;

            case MSG_CLIENT_INFO_UPDATED:
                onClientInfoUpdated();
                break;
        }
    }

    /**
     * Switches the fragment to its connecting look, and does nothing while no fragment is found
     * under its tag.
     */
    private void notifyAccessRequesting() {
        MainActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.showConnectingState();
        }
    }


    /**
     * Order matters here: setContentView must come before the findViewById calls and the banner.
     * The fragment is added under MainActivityFragment.TAG so getMainFragment can look it up
     * later. The snackbar is built only after coordinatorLayout is known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        initOffersRing("YOUR_OFFERSRING_APP_ID", "#c51162", "#ff1162");
        setContentView(R.layout.activity_main);
        AdsManager.init(this);
        AdsManager.showBanner(this, "MainScreenBottomBanner", BannerPosition.BOTTOM);
        getFragmentManager().beginTransaction().add(R.id.container, new MainActivityFragment(), MainActivityFragment.TAG).commit();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.root_view);
        setupSnackbar();


        progressBar = (ProgressBar) findViewById(R.id.progress_bar);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // When ApiRepository reports an active account, ad settings are only enabled. Otherwise
        // autoload is turned off and ads are loaded by hand, once the controller's init callback
        // reports code 300.
        if (ApiRepository.isActive()) {
            AdSettings.setEnabled(this, true);
        } else {
            AdSettings.setEnabled(this, false);
            AdSettings.setAutoLoad(this, false);
            AdsController.getInstance().init(this, new InitListener() {
                @Override
                public void onInitialized(int i) {
                    if (i == 300) {
                        loadAds();
                    }
                }

                @Override public void onInitError(String s) {
                    CoreLog.error(TAG, "Init error:" + s);
                }
            });
        }

        checkRateDialog();

        // The progress bar is requested when there is no token or no client info yet, but
        // setProgressVisible shows it only while the token is missing.
        if (TokenStore.isTokenMissing() || ApiRepository.getClientInfo() == null) {
            setProgressVisible(true);
        }
        Initializer.getInstance(getApplicationContext()).start();
    }

    private void setupSnackbar() {
        // Created once with empty text; showErrorMessage reuses it.
        snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
        // Gives white action and message text, up to four lines, on the accent background; the
        // lookup of the message view is checked for null before use.
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        if (tv != null) {
            tv.setTextColor(Color.WHITE);
            tv.setMaxLines(4);
        }

    }

    @Override
    protected void onPlansRefreshed() {

    }

    /**
     * Requests one ad from the controller and ignores all load callbacks, so whether it loaded is
     * checked later through isAdReady in onVpnConnected.
     */
    @Override
    protected void loadAds() {
        AdsController.getInstance().loadAd(this, new LoadListener() {
            @Override public void onLoaded(int i) {

            }

            @Override public void onLoadError(String s) {

            }

            @Override
            public void onFailed(int i, String s) {

            }
        });

    }


    /**
     * Sends the disconnect request first, then reloads ads for accounts that aren't active. The
     * fragment shows "disconnecting" while VpnStatus still reports the tunnel active, and
     * "disconnected" otherwise.
     */
    @Override
    protected void disconnectVpn() {
        sendVpnServiceRequest(VpnMessage.MSG_DISCONNECT_VPN);
        if (!ApiRepository.isActive()) {
            loadAds();
        }
        MainActivityFragment fragment = getMainFragment();

        if (fragment != null) {
            if (VpnStatus.isVPNActive()) {
                fragment.showDisconnectingState();
            } else {
                fragment.showDisconnectedState();
            }
        }
    }

    /**
     * On an access failure, stopVpn puts the fragment back to disconnected and the progress
     * request is dropped.
     */
    @Override protected void onAccessFailed() {
        stopVpn();
        setProgressVisible(false);
    }

    @Override protected void onAccessGranted() {
        Timber.d("onAccessGotten");
        // vpnProfile comes from the base activity; this activity is passed both as the context and
        // as the VpnView.
        VpnUtils.connectVpn(this, vpnProfile, this);
        setProgressVisible(false);
    }

    /**
     * Refreshes the account display only when the fragment is attached, then clears the progress
     * request either way.
     */
    @Override protected void onClientInfoUpdated() {
        MainActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            if (fragment.isAdded()) {
                fragment.refreshAccountState();
            }
        }
        setProgressVisible(false);

    }


    /**
     * Wrapped in runOnUiThread, so it can be called from any thread; on the main thread the
     * runnable runs at once. The fragment is looked up a second time inside, and the outer null
     * and isAdded checks guard that second lookup.
     */
    protected void onSelectedServerUpdated() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivityFragment fragment = getMainFragment();
                if (fragment != null) {
                    if (fragment.isAdded()) {
                        getMainFragment().showCurrentServer();
                    }
                }
                setProgressVisible(false);
            }
        });
    }

    /**
     * Follows the same pattern as onSelectedServerUpdated, returning the fragment to its idle
     * state after a new server list arrives.
     */
    protected void onServersUpdated() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivityFragment fragment = getMainFragment();
                if (fragment != null) {
                    if (fragment.isAdded()) {
                        getMainFragment().restoreIdleState();
                    }
                }

                setProgressVisible(false);
            }
        });
    }

    /**
     * Installed only when an ad is ready at connect time; every ad event is only logged.
     */
    void registerAdListener() {
        AdsController.getInstance().setAdEventListener(new AdEventListener() {
            @Override
            public void onStart() {
                CoreLog.debug(TAG, "onStart");
            }

            @Override
            public void onAdError(String s) {
                CoreLog.debug(TAG, "onAdError:" + s);
            }

            @Override
            public void onAdComplete() {
                CoreLog.debug(TAG, "onAdComplete");
            }

            @Override
            public void onAdClose() {
                CoreLog.debug(TAG, "onAdClose");
            }

            @Override
            public void onAdClick() {
                CoreLog.debug(TAG, "onAdClick");
            }
        });
    }

    // Offers the rate dialog from the fourth launch on, once three days have passed since the first one.
    public void checkRateDialog() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Once the user picks rate or never, show_rate_dialog becomes false and launches are no
        // longer counted or checked.
        if (prefs.getBoolean("show_rate_dialog", true)) {

            final SharedPreferences.Editor editor = prefs.edit();

            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);


            // A stored 0 means no first launch has been recorded, so the current time becomes the
            // first-launch date.
            Long date_firstLaunch = prefs.getLong("date_of_launch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_of_launch", date_firstLaunch);
            }

            if (launch_count >= 4) {
                // Three days is 3*24*60*60*1000 = 259,200,000 ms, which fits in an int. For
                // example, with the first launch at T, a fourth launch at T+2 days shows nothing,
                // while any launch after T+3 days with a count of 4 or more shows the prompt.
                if (System.currentTimeMillis() >= date_firstLaunch + (3 * 24 * 60 * 60 * 1000)) {
                    // The pending editor is passed on, so a button's commit also writes the new
                    // count and first-launch date.
                    showRateDialog(editor);
                }
            }

            // show does not block, so apply runs before any button is pressed and the incremented
            // count is saved either way. A later button commit then overwrites it.
            editor.apply();
        }
    }

    public void showRateDialog(final SharedPreferences.Editor editor) {
        // Nothing is shown over an activity that is already finishing.
        if (!MainActivity.this.isFinishing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.rate_dialog, null);


            TextView textView = (TextView) layout.findViewById(R.id.rate_dialog_text);
            // Both the text and the title are format strings filled in with the app label.
            textView.setText(String.format(getString(R.string.rateAppDialogText), getString(R.string.app_label)));

            builder.setView(layout);

            // The dialog can't be cancelled, so it closes only through one of its three buttons.
            builder.setCancelable(false);

            TextView titleView = new TextView(this);
            titleView.setText(String.format(getString(R.string.rateAppDialogTitle), getString(R.string.app_label)));
            titleView.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
            titleView.setPadding(20, 30, 20, 30);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(22);
            builder.setCustomTitle(titleView);

            final AlertDialog dialog = builder.create();

            Button yesBtn = (Button) layout.findViewById(R.id.yesButton);
            Button neutralBtn = (Button) layout.findViewById(R.id.laterButton);
            Button noBtn = (Button) layout.findViewById(R.id.noButton);

            yesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    String appPackage = getPackageName();
                    if (editor != null) {
                        editor.putBoolean("show_rate_dialog", false);
                        editor.commit();
                    }
                    try {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackage)));
                    } catch (ActivityNotFoundException anfe) {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                    }
                    dialog.dismiss();
                }
            });

            neutralBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (editor != null) {
                        editor.putLong("launch_count", 0);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });

            noBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (editor != null) {
                        editor.putBoolean("show_rate_dialog", false);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsController.getInstance().onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        AdsController.getInstance().onPause(this);
    }

    /**
     * Clears the last error and registers with EventBus before super.onStart, so events posted
     * during start are received. This must stay paired with the unregister in onStop.
     */
    @Override
    public void onStart() {
        lastError = "";
        EventBus.getDefault().register(this);
        AdsController.getInstance().onStart(this);
        super.onStart();
        AdsManager.onStart(this);
        // EMAIL_DLG_SHOW is a one-shot flag: it is cleared before the user check. The email dialog
        // therefore appears at most once each time the flag is set, and never for a real user.
        if (PrefsStore.getBoolean("EMAIL_DLG_SHOW")) {
            PrefsStore.putBoolean("EMAIL_DLG_SHOW", false);
            if (!ApiRepository.isRealUser()) {
                showEmailDialog();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        AdsManager.onStop(this);
        // After this, VpnMessage and Message events posted while the activity is stopped are not
        // delivered here.
        EventBus.getDefault().unregister(this);
        AdsController.getInstance().onStop(this);
    }

    /**
     * Only updates the fragment's state; it sends no request to the VPN service.
     */
    @Override public void stopVpn() {
        MainActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.showDisconnectedState();
        }
    }

    /**
     * Items that open dialogs or walls act directly, items that build an intent start it after the
     * switch, and unknown items go to the superclass. Each handled item clears lastError, so a
     * repeated error can be shown again.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent = null;
        lastError = "";
        int id = item.getItemId();
        switch (id) {
            case R.id.action_login:
                showLoginDialog();
                break;

            case R.id.action_email_update:
                showEmailDialog();
                break;

            case R.id.action_privacy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-legal.example/privacy_policy"));

                break;

            case R.id.action_terms:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-legal.example/terms_of_use"));
                break;

            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                break;

            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                break;

            case R.id.action_more_apps:
                showRandomAppWall();
                break;

            case R.id.action_reconnecting:
                // Reconnect goes straight to OpenVPNService's static method rather than through
                // sendVpnServiceRequest.
                OpenVPNService.reconnect();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    /**
     * Looks the fragment up by tag on every call. It returns null before the add transaction has
     * run or after the fragment is removed.
     */
    MainActivityFragment getMainFragment() {
        return (MainActivityFragment) getFragmentManager().findFragmentByTag(MainActivityFragment.TAG);
    }

    @Override
    public void requestDisconnect(boolean withConfirmation) {
        disconnect(withConfirmation);

    }

    /**
     * With confirmation, disconnectVpn runs only if the dialog reports ok; without it, it runs at
     * once.
     */
    protected void disconnect(boolean withConfirmation) {
        if (withConfirmation) {
            showCancelDialog(new ConfirmCallback() {
                @Override public void onConfirm(boolean ok) {
                    if (ok) {
                        disconnectVpn();
                    }
                }
            });
        } else {
            disconnectVpn();
        }
    }


    @Override
    public void startVpn() {
        // Only sends the request; the UI follows from the access events that come back.
        sendVpnServiceRequest(VpnMessage.MSG_GET_ACCESS_AND_CONNECT);
    }


    /**
     * Acts only for accounts that aren't active. If the controller has an ad ready, it gets the
     * logging listener and ad settings are enabled; otherwise an interstitial is requested from
     * AdsManager instead.
     */
    @Override
    public void onVpnConnected() {
        if (!ApiRepository.isActive()) {
            if (AdsController.getInstance().isAdReady()) {
                registerAdListener();
                AdSettings.setEnabled(this, true);
            } else {
                AdsManager.showInterstitial("Interstitial");
            }
        }

    }


    /**
     * A null message, or a repeat of the last one, returns at once. lastError stores the raw
     * message, not the substituted text.
     */
    @Override public void showErrorMessage(final String message) {
        if (message == null) {
            return;
        }
        if (!message.equals(lastError)) {
            Timber.d("showMessageError() " + message);
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!TextUtils.isEmpty(message)) {

                        String text = message;
                        // Resolver failures are replaced by the connection_error_info string. That
                        // text's length equals the threshold below, so it does not count as long
                        // and shows for LENGTH_LONG.
                        if (text.contains("Unable to resolve")) {
                            text = getString(R.string.connection_error_info);
                        }
                        snackbar.setText(text);
                        // For example, if connection_error_info were 40 characters long, a
                        // 41-character message would stay up until Ok is pressed.
                        Boolean longMessage = text.length() > getString(R.string.connection_error_info).length();
                        if (longMessage) {
                            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Ok", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    snackbar.dismiss();
                                }
                            });
                        } else {
                            snackbar.setDuration(Snackbar.LENGTH_LONG);
                        }
                        snackbar.show();
                    }
                    // Runs for every new message, even an empty one, but the bar still appears
                    // only while the token is missing.
                    setProgressVisible(true);
                }
            });


            // Set at once, before the runnable may have run, so an immediate repeat call is
            // already filtered out.
            lastError = message;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsManager.onDestroy(this);
    }


    @Override public void showLoginDialog() {

        LoginDialogFragment fragm = new LoginDialogFragment();

        fragm.setShowsDialog(true);
        fragm.show(getFragmentManager(), LoginDialogFragment.TAG);
    }

    public void showCredentialsSent() {
        showErrorMessage(getString(R.string.credentials_sent));
    }

    /**
     * Titled with the error text from the email call. OK reopens the email dialog, so the user can
     * keep retrying until they cancel.
     */
    public void showEmailRegError(String message) {
        if (!isFinishing()) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(message);
            builder.setMessage(getString(R.string.email_reg_try_again));
            builder.setCancelable(true);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    showEmailDialog();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    void showEmailDialog() {
        if (!isFinishing()) {
            EmailFragment newFragment = new EmailFragment();

            newFragment.show(getFragmentManager(), EmailFragment.TAG);
        }

    }

    @Override public void showPlansDialog() {


        if (!isFinishing()) {
            ChoosePlanFragment newFragment = new ChoosePlanFragment();

            newFragment.show(getFragmentManager(), ChoosePlanFragment.TAG);
        }

    }

    @Override public void showServersDialog() {

        if (!isFinishing()) {
            Timber.d("showServersDialogAction");
            ServerSelectFragment newFragment = new ServerSelectFragment();

            Bundle args = new Bundle();
            newFragment.setArguments(args);

            newFragment.show(getFragmentManager(), ServerSelectFragment.TAG);
        }

    }

    @Override public void purchasePlan(Plan plan) {
        // Stores the plan's package id in the base class before the purchase flow starts with the
        // plan's nameid.
        setPackageId(plan.packageId);
        launchPurchaseFlow(plan.nameid);
    }

    /**
     * Refreshes the account, closes the base class's progressDialog if it is showing, then asks
     * for a new server list.
     */
    @Override public void onLoginSuccess() {
        MainActivityFragment fragment = getMainFragment();
        if (fragment != null) {
            fragment.refreshAccountState();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        requestServerUpdate();


    }

    @Override public void onServerSelected(int i) {

        // Negative indices are ignored and leave the fragment unchanged.
        if (i >= 0) {
            MainActivityFragment fragment = getMainFragment();
            if (fragment != null) {
                fragment.onCurrentServerChanged();
            }
        }
    }

    @Override public void onEmailEntered(String email) {
        // An empty address starts nothing. The progress request is cleared on both success and
        // error.
        if (!TextUtils.isEmpty(email)) {
            setProgressVisible(true);
            // On both success and error, the progress request is cleared after the message or
            // retry dialog is shown.
            ApiRepository.associateEmailAsync(email, new CompletionCallback() {
                @Override public void onComplete() {
                    showCredentialsSent();
                    setProgressVisible(false);

                }

                @Override public void onError(int i, String s) {
                    showEmailRegError(s);
                    setProgressVisible(false);

                }
            });
        }
    }


    /**
     * Posts to the UI thread, so any caller can use it. A request to show takes effect only while
     * TokenStore reports the token missing; with a token present, every call hides the bar.
     */
    void setProgressVisible(final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility((TokenStore.isTokenMissing() && visible) ? View.VISIBLE : View.GONE);
                }

            }
        });
    }

    protected void showRandomAppWall() {
        try {
            // nextInt() % 2 is 0, 1 or -1, so even values pick the first wall and odd ones of
            // either sign pick the second.
            if (new Random().nextInt() % 2 == 0) {
                showOffersAppWall(true);
            } else {
                showOffersAppWall(false);
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    private void showOffersAppWall(final boolean useFirstRing) {
        Timber.d("OffersRing: Show " + (useFirstRing ? "" : "second ") + "App Wall");
        if (!isFinishing()) {
            // Nothing more to do when the wall could be shown right away.
            if ((useFirstRing && offersRing.showFirstAppWall()) || (!useFirstRing && offersRing.showSecondAppWall())) {
                return;
            }

            // This local snackbar, separate from the error one, stays up until loading ends either
            // way.
            final Snackbar snackbar = Snackbar.make(coordinatorLayout, "Oops, AppWall is not ready yet ^_^ give us a moment…", Snackbar.LENGTH_INDEFINITE);
            snackbar.show();

            AppWallLoadListener callback = new AppWallLoadListener() {
                @Override
                public void onLoaded() {
                    snackbar.dismiss();
                    // Once loading is done, the same wall that failed to show is shown again.
                    if (useFirstRing) {
                        offersRing.showFirstAppWall();
                    } else {
                        offersRing.showSecondAppWall();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Timber.d(throwable);
                    snackbar.dismiss();
                    // String.valueOf turns a null message into "null", so startsWith cannot throw.
                    // Host-resolution failures get the no-connection text.
                    showErrorMessage(String.valueOf(throwable.getMessage()).startsWith("Unable to resolve host") ? "It seems like there is no internet connection. Please check and retry." : "Something went wrong, sorry. Please, try again later");
                }
            };
            if (useFirstRing) {
                offersRing.loadFirstAppWall(getApplicationContext(), callback);
            } else {
                offersRing.loadSecondAppWall(getApplicationContext(), callback);
            }
        }
    }

    /**
     * Sets up both walls with the same colours; the first uses style 0 with two columns and the
     * second uses style 1. Any exception is logged and swallowed so onCreate goes on, leaving
     * offersRing null or only partly set up.
     */
    private void initOffersRing(String appId, String colorPrimary, String colorSecondary) {
        try {
            offersRing = new OffersRing(appId, getApplicationContext());
            offersRing.setDebug(true);
            AppWallErrorListener eventHandler = new AppWallErrorListener() {
                @Override
                public void onError(Throwable throwable) {
                    Timber.d("OffersRing: " + throwable.getMessage());
                }
            };
            offersRing.setupFirstAppWall(this, new AppWallStyleBuilder()
                            .setStyle(0)
                            .setRadius(20)
                            .setPrimaryColor(colorPrimary)
                            .setHeaderColors(colorPrimary, colorPrimary)
                            .setTitleColors("#ffffff", "#ffffff")
                            .setAccentColor(colorSecondary)
                            .setBorderWidth(2)
                            .setColumnCount(2)
                            .setRowSpacing(2)
                            .setTextColor("#FFFFFF")
                            .build()
                    , eventHandler);

            offersRing.setupSecondAppWall(this, new AppWallStyleBuilder()
                            .setStyle(1)
                            .setRadius(20)
                            .setPrimaryColor(colorPrimary)
                            .setHeaderColors(colorPrimary, colorPrimary)
                            .setTitleColors("#ffffff", "#ffffff")
                            .setAccentColor(colorSecondary)
                            .setTextColor("#FFFFFF")
                            .setBorderWidth(2)
                            .build()
                    , eventHandler);
        } catch (Exception e) {
            Timber.d(e);
        }
    }


}
