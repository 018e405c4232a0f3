/*
 * Drives the main VPN screen: a connect button, a server selector, a traffic-left bar and a
 * sliding subscribe panel. The show*State methods set connectionState (0 disconnected, 1
 * connecting, 2 connected, 3 disconnecting). That state is fed by button clicks and by an OpenVPN
 * VpnStatus listener registered for each created view, and onStart applies it to the views again.
 * The host activity is cast both to FragmentCallbacks, which starts or disconnects the VPN, and to
 * VpnView, which opens the plans and servers dialogs. ServerCache supplies the server list and
 * selection, while ApiRepository and PrefsStore supply premium status and traffic quota. EventBus
 * messages received between onStart and onStop refresh the subscribe panel and the traffic bar.
 */
package com.valtavo.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.staticads.lib.AdsManager;
import com.valtavo.app.activities.MainActivity;
import com.valtavo.app.activities.views.VpnView;
import com.valtavo.app.config.AnimationUtils;
import com.valtavo.app.config.ImageLoader;
import com.valtavo.app.config.ScreenUtils;
import com.valtavo.app.config.SystemUtils;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.model.ClientInfo;
import com.valtavo.app.retrofit.model.Server;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.app.view.ConnectionStateView;
import com.valtavo.app.view.WeightAnimation;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class MainActivityFragment extends Fragment implements View.OnClickListener {

    public static String TAG = MainActivityFragment.class.getSimpleName();
    /**
     * Vertical distance, 0.7 of the button height, that the server selector moves up and the
     * connect button moves down while the selector is shown.
     */
    float buttonTranslation;
    RelativeLayout serverSelectButton;
    Button connectButton;
    ImageView countryFlagView;
    ImageView trafficIndicator;
    LinearLayout trafficLeftLayout;
    Button hiddenConnectButton;
    FrameLayout subscribeButton;
    RelativeLayout segment1;
    RelativeLayout segment2;
    RelativeLayout segment3;
    RelativeLayout trafficInfoPanel;
    View serverSelectionContainer;
    /**
     * The host activity cast to VpnView; it opens the plans dialog and the servers dialog.
     */
    VpnView hostCallbacks;
    /**
     * UI bindings
     */
    TextView serverSelectLabel;
    TextView enjoyText;
    View subscribeActionView;
    View subscribeView;
    TextView considerPlansText;
    /**
     * Screen width in pixels, which is the width of the traffic indicator when the whole quota is
     * left.
     */
    float screenWidth;
    /**
     * State string from the previous VPN callback. It is replaced after each callback, so
     * showRoutingProblem still sees the state that came before the current one.
     */
    String lastVpnState = "";
    /**
     * Target layout weights and scales chosen in computeLayoutRatios; playIntroAnimations animates
     * segment1 and segment2 toward their values.
     */
    float segment1Scale;
    float segment2Scale;
    float segment3Scale;
    float subscribeScale;
    TextView thresholdLowText;
    TextView thresholdMiddleText;
    TextView thresholdHighText;

    /**
     * Index of the server last shown; onCurrentServerChanged compares against it so a repeat
     * selection is ignored.
     */
    int currentServerIndex = 0;
    /**
     * Pixel size of R.dimen.button_height, also used as the width and height of the loaded flag
     * image.
     */
    int buttonHeight;
    FragmentCallbacks activityListener;
    ConnectionStateView connectionStateView;
    /**
     * Kept so onDestroyView can remove the same instance that onViewCreated added.
     */
    VpnStatus.StateListener vpnStatusListener;

    /**
     * Enables the connect button and shows the server selector when servers are available
     */
    void updateServerState() {
        // Views may only be touched while the fragment is attached.
        if (!isAdded()) {
            return;
        }

        List<Server> servers = ServerCache.getServers();
        boolean hasServers = servers != null && !servers.isEmpty();
        // Server availability decides the button's look only while idle; in other states the
        // show*State methods set it.
        if (connectionState == 0) {
            connectButton.setEnabled(hasServers);
            connectButton.setBackgroundResource(hasServers ? R.drawable.connect_button : R.drawable.connect_button_disabled);
        }

        // Both helpers check the current visibility first, so repeated calls do not replay the
        // slide.
        if (hasServers) {
            showServerSelector();
        } else {
            hideServerSelector();
        }
    }

    /**
     * Updates the subscribe view, traffic info and ads for the current account state
     */
    public void refreshAccountState() {
        // View updates need an attached fragment, but the ads switch below runs in every case.
        if (isAdded()) {
            onSubscriptionChecked();
            updateOptionsMenuVisibility();
            // The traffic quota applies only to non-premium accounts.
            if (!ApiRepository.isActive()) {
                updateTrafficInfo();
            }
        }

        if (ApiRepository.isActive()) {
            AdsManager.disableAds();
        } else {
            AdsManager.enableAds();
        }
    }

    /**
     * Shows the currently selected server
     */
    public void showCurrentServer() {
        Server currentServer = ServerCache.getSelectedServer();

        // Without a selected server the label and flag keep their previous content.
        if (currentServer != null) {
            showServer(currentServer);
        }
    }

    /**
     * Refreshes the idle views when disconnected.
     */
    public void restoreIdleState() {
        // Called from onResume; the views are refreshed only when idle, so a running connection
        // keeps its display.
        if (connectionState == 0) {
            showCurrentServer();

            // sets correct disconnected button layout
            showDisconnectedState();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        buttonHeight = getResources().getDimensionPixelSize(R.dimen.button_height);

        Activity activity = getActivity();
        screenWidth = ScreenUtils.getScreenWidth(activity);
        // The host must implement both FragmentCallbacks and VpnView, or these casts throw
        // ClassCastException.
        activityListener = (FragmentCallbacks) activity;
        expandStartOffset = 0;
        // The panel's hidden translation; bindViews pushes the subscribe view down by this much,
        // and collapse slides it back there.
        subscribeDialogHeight = getResources().getDimensionPixelSize(R.dimen.subscribe_dialog_height);
        trafficIndicatorHeight = getResources().getDimensionPixelSize(R.dimen.traffic_left_indicator_height);
        hostCallbacks = (VpnView) getActivity();
        // Runs before onCreateView so that playIntroAnimations has its target weights.
        computeLayoutRatios();
    }

    void computeLayoutRatios() {
        // Detect weak screens
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Small means a low-density (120 dpi) display whose height is under 340 dp. For example,
        // 240 px gives 240 × 160 / 120 = 320 dp, which is small, while 320 px gives about 427 dp,
        // which is not.
        boolean isSmallScreen = metrics.densityDpi == DisplayMetrics.DENSITY_LOW && (metrics.heightPixels * (160f / metrics.densityDpi)) < 340;
        // Small screens give segment1 less weight and the subscribe scale more.
        if (isSmallScreen) {
            segment1Scale = 0.35f;
            segment2Scale = 0.20f;
            segment3Scale = 1f;
            subscribeScale = 0.45f;
        } else {
            segment1Scale = 0.5f;
            segment2Scale = 0.20f;
            segment3Scale = 1f;
            subscribeScale = 0.3f;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        bindViews(view);
        // Applies the account state now that every view field is bound.
        refreshAccountState();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after the views exist, because the listener updates them.
        registerVpnStatusListener();
        playIntroAnimations();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view registers its own listener, so the old one goes with its view.
        VpnStatus.removeStateListener(vpnStatusListener);
    }

    void registerVpnStatusListener() {
        // Each callback is forwarded to the UI thread and sets one of three displays. Unlisted
        // states change nothing on screen, but they still replace lastVpnState.
        VpnStatus.addStateListener(vpnStatusListener = new VpnStatus.StateListener() {
            @Override
            public void updateState(final String state, final String msg, int resId, VpnStatus.ConnectionStatus levelofstate) {
                Timber.d(state);
                // Callbacks can arrive after the fragment has lost its activity; they are dropped
                // then, since runOnUiThread needs the activity.
                if (getActivity() == null || isDetached()) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state.equals("CONNECTING")) {
                            showConnectingState();
                        } else if (state.equals("WAIT")) {
                            showConnectingState();
                        } else if (state.equals("AUTH")) {
                            showConnectingState();
                        } else if (state.equals("GET_CONFIG")) {
                            showConnectingState();
                        } else if (state.equals("ASSIGN_IP")) {
                            showConnectingState();
                        } else if (state.equals("ADD_ROUTES")) {
                            showConnectingState();
                        } else if (state.equals("CONNECTED")) {
                            showConnectedState();
                            // The host is told about the connection only after the connected
                            // display is shown.
                            activityListener.onVpnConnected();
                        } else if (state.equals("DISCONNECTED")) {
                            showDisconnectedState();
                        } else if (state.equals("RECONNECTING")) {
                            showConnectingState();
                        } else if (state.equals("EXITING")) {
                            showDisconnectedState();
                        } else if (state.equals("RESOLVE")) {
                            showConnectingState();
                        } else if (state.equals("TCP_CONNECT")) {
                            showConnectingState();
                        } else if (state.equals("NOPROCESS")) {
                            showDisconnectedState();
                            // Runs before lastVpnState is overwritten, so it checks the state that
                            // came right before NOPROCESS.
                            showRoutingProblem();
                        } else if (state.equals("NONETWORK")) {
                            showDisconnectedState();
                        }

                        lastVpnState = state;
                    }
                });
            }
        });
    }

    private void showRoutingProblem() {
        if (getActivity() == null || !isAdded() || lastVpnState == null) {
            return;
        }

        // The error message is shown only when NOPROCESS directly followed ADD_ROUTES; here the
        // host must be a MainActivity.
        if (lastVpnState.equals("ADD_ROUTES")) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.showErrorMessage(getString(R.string.tune_problem_info));
        }
    }

    /**
     * Shows the traffic layout only for non-premium users and refreshes the options menu
     */
    void updateOptionsMenuVisibility() {
        boolean active = ApiRepository.isActive();
        // True when the traffic layout disagrees with the account: visible for a premium account,
        // or hidden for a free one. Only then is the layout flipped and the menu rebuilt, so
        // refreshes that change nothing leave the menu alone.
        boolean menuClear = trafficLeftLayout.getVisibility() == View.VISIBLE && active
                || trafficLeftLayout.getVisibility() != View.VISIBLE && !active;
        if (menuClear) {
            trafficLeftLayout.setVisibility(active ? View.INVISIBLE : View.VISIBLE);
            getActivity().invalidateOptionsMenu();
        }
    }

    void updateTrafficInfo() {
        // Needs client info for the quota and an attached fragment for getActivity and the views.
        if (ApiRepository.getClientInfo() != null && isAdded()) {
            long trafficTotalBytes = ApiRepository.getClientInfo().bytes_total;
            String formattedBytes = SystemUtils.formatBytes(trafficTotalBytes);
            // The middle label shows half the quota, for example 512 MB for 1 GB.
            String formattedBytesMiddle = SystemUtils.formatBytes(trafficTotalBytes / 2);
            thresholdMiddleText.setText(formattedBytesMiddle);
            thresholdHighText.setText(formattedBytes);

            // Remaining bytes are the quota minus the used count stored under BYTES_USED; this may
            // be zero or negative once the quota is spent.
            long bytesLeft = trafficTotalBytes - PrefsStore.getLong("BYTES_USED");

            if (bytesLeft > 0) {
                // Width is screenWidth scaled by the share left, in float arithmetic. For example,
                // a 1080 px screen with 1,000,000,000 bytes total and 250,000,000 left gives 270
                // px.
                float widthOffset = (screenWidth / trafficTotalBytes) * bytesLeft;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) widthOffset, trafficIndicatorHeight);
                trafficIndicator.setLayoutParams(params);
                // The bar is green when more than half is left, yellow when more than a quarter is
                // left, and red otherwise. For example, 300 of 1000 is yellow, and exactly 250 is
                // red.
                int colorResId = R.color.black_traffic_left_red;

                if (bytesLeft > trafficTotalBytes / 2) {
                    colorResId = R.color.black_traffic_left_green;
                } else if (bytesLeft > trafficTotalBytes / 4) {
                    colorResId = R.color.black_traffic_left_yellow;
                }

                trafficIndicator.setBackgroundColor(ContextCompat.getColor(getActivity(), colorResId));
                considerPlansText.setVisibility(View.GONE);
                trafficIndicator.setVisibility(View.VISIBLE);
                trafficInfoPanel.setVisibility(View.VISIBLE);
            } else {
                considerPlansText.setVisibility(View.VISIBLE);
                trafficIndicator.setVisibility(View.GONE);
                trafficInfoPanel.setVisibility(View.GONE);
            }
        }
    }

    void onConnectButtonClick() {
        // While connecting or connected, the button asks the host to disconnect after confirmation.
        // In any other state it starts a connection.
        if (connectionState == 2 || connectionState == 1) {
            activityListener.requestDisconnect(true);
        } else {
            // The screen switches to connecting before the host is asked to start, so the click
            // shows at once.
            showConnectingState();
            activityListener.startVpn();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so that switching between the premium and free menus does not stack their
        // items.
        menu.clear();
        boolean premium = ApiRepository.isActive();
        inflater.inflate(premium ? R.menu.menu_main_preferences_premium : R.menu.menu_main_preferences, menu);

        if (!premium) {
            // Kept in a field so the state methods can enable or disable it. The item uses an
            // action view, so its click goes to this listener.
            subscribeActionView = menu.findItem(R.id.action_subscribe).getActionView();

            subscribeActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hostCallbacks.showPlansDialog();
                }
            });

            MenuItem emailItem = menu.findItem(R.id.action_email_update);
            MenuItem loginItem = menu.findItem(R.id.action_login);

            // Without a stored email the login item is shown; with one, the email-update item is
            // shown instead.
            if (TextUtils.isEmpty(ApiRepository.getCurrentEmail())) {
                emailItem.setVisible(false);
                loginItem.setVisible(true);
            } else {
                emailItem.setVisible(true);
                loginItem.setVisible(false);
            }
        }

        // Both menu resources are expected to contain this item, which is hidden in every case.
        MenuItem reconnectingButton = menu.findItem(R.id.action_reconnecting);
        reconnectingButton.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    void bindViews(View view) {
        serverSelectLabel = (TextView) view.findViewById(R.id.server_select_label);
        countryFlagView = (ImageView) view.findViewById(R.id.country_flag_image_view);
        considerPlansText = (TextView) view.findViewById(R.id.consider_plans_text_view);
        hiddenConnectButton = (Button) view.findViewById(R.id.connect_button_hidden);
        subscribeButton = (FrameLayout) view.findViewById(R.id.subscribe_button);
        enjoyText = (TextView) view.findViewById(R.id.enjoy_text);
        subscribeButton.setOnClickListener(this);
        subscribeView = view.findViewById(R.id.subscribe_view);
        // The subscribe panel starts pushed below its own height and invisible; expand and
        // collapse slide it between the two offsets.
        subscribeView.setTranslationY(subscribeDialogHeight);
        subscribeView.setVisibility(View.INVISIBLE);
        TextView enjoyUnllimitedText = (TextView) view.findViewById(R.id.enjoy_unlimited);
        // The app label is placed into the enjoy_unlimited format string.
        enjoyUnllimitedText.setText(String.format(getString(R.string.enjoy_unlimited), getString(R.string.app_label)));

        // UI bindings
        serverSelectionContainer = view.findViewById(R.id.server_selection_container);
        serverSelectionContainer.setVisibility(View.INVISIBLE);
        thresholdMiddleText = (TextView) view.findViewById(R.id.threshold_middle);
        thresholdLowText = (TextView) view.findViewById(R.id.threshold_low);
        thresholdHighText = (TextView) view.findViewById(R.id.threshold_high);
        trafficIndicator = (ImageView) view.findViewById(R.id.traffic_left_indicator);
        trafficLeftLayout = (LinearLayout) view.findViewById(R.id.traffic_left_layout);
        trafficInfoPanel = (RelativeLayout) view.findViewById(R.id.traffic_info_panel);

        serverSelectButton = (RelativeLayout) view.findViewById(R.id.server_select_button);
        connectButton = (Button) view.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this);
        hiddenConnectButton.setOnClickListener(this);
        serverSelectButton.setOnClickListener(this);
        connectButton.setEnabled(true);
        buttonTranslation = getResources().getDimension(R.dimen.button_height) * 0.7f;

        // intro animation items
        serverSelectButton = (RelativeLayout) view.findViewById(R.id.server_select_button);
        connectionStateView = (ConnectionStateView) view.findViewById(R.id.connection_state);
        // The selector starts GONE, transparent and at half size. showServerSelector acts only
        // from GONE, and playIntroAnimations brings both buttons to full size and opacity.
        serverSelectButton.setVisibility(View.GONE);
        serverSelectButton.setAlpha(0);
        serverSelectButton.setScaleX(0.5f);
        serverSelectButton.setScaleY(0.5f);
        connectButton.setAlpha(0);
        connectButton.setScaleX(0.5f);
        connectButton.setScaleY(0.5f);

        segment1 = (RelativeLayout) view.findViewById(R.id.segment1);
        segment2 = (RelativeLayout) view.findViewById(R.id.segment2);
        segment3 = (RelativeLayout) view.findViewById(R.id.segment3);
        // segment1 starts at weight 1 and segment2 at weight 0, the starting values that
        // playIntroAnimations animates from.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        segment1.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
        segment2.setLayoutParams(params);
        serverSelectionContainer.setVisibility(View.VISIBLE);
        // connectionState is still 0 on the first bind, so the connect button shows whether any
        // server is cached.
        updateServerState();
    }

    public void showDisconnectedState() {

        Timber.d("setViewsDisconnected()");
        // The state is recorded even when the fragment is detached, so onStart can apply it later.
        connectionState = 0;
        if (!isAdded()) {
            return;
        }

        serverSelectButton.setEnabled(true);
        serverSelectLabel.setBackgroundResource(R.drawable.connect_button);
        connectButton.setEnabled(true);
        connectButton.setBackgroundResource(R.drawable.connect_button);
        connectButton.setText(getString(R.string.connect));
        connectionStateView.setState(0);

        if (subscribeActionView != null) {
            subscribeActionView.setEnabled(true);
        }

        // Checks the servers again, which disables the button when none are cached.
        updateServerState();
    }

    /**
     * When trying to connect or reconnect, disable switching servers
     */
    public void showConnectingState() {
        connectionState = 1;

        if (!isAdded()) {
            return;
        }

        serverSelectButton.setEnabled(false);
        serverSelectLabel.setBackgroundResource(R.drawable.connect_button_disabled);
        // Kept enabled so that a tap while connecting asks the host to disconnect.
        connectButton.setEnabled(true);
        connectButton.setText(getString(R.string.state_connecting));
        connectButton.setBackgroundResource(R.drawable.reconnect_button_normal);

        // Many VPN sub-states map here, so the indicator is set only when it is not already in the
        // connecting state.
        if (connectionStateView.getState() != 1) {
            connectionStateView.setState(1);
        }

        // The subscribe action is disabled while a connection is in progress.
        if (subscribeActionView != null) {
            subscribeActionView.setEnabled(false);
        }

        collapseSubscribeView();
    }


    public void showDisconnectingState() {
        // Set when the server is switched outside the idle state; the button is disabled so no
        // second request can be made.
        connectionState = 3;

        if (!isAdded()) {
            return;
        }

        serverSelectButton.setEnabled(false);
        serverSelectLabel.setBackgroundResource(R.drawable.connect_button_disabled);
        connectButton.setEnabled(false);
        connectButton.setBackgroundResource(R.drawable.connect_button_disabled);
        connectButton.setText(getString(R.string.disconnecting));

        // The connecting indicator state is reused while disconnecting.
        if (connectionStateView.getState() != 1) {
            connectionStateView.setState(1);
        }

        if (subscribeActionView != null) {
            subscribeActionView.setEnabled(false);
        }
    }

    /**
     * Enables server switching and shows the disconnect button
     */
    void showConnectedState() {
        connectionState = 2;

        if (!isAdded()) {
            return;
        }

        serverSelectButton.setEnabled(true);
        serverSelectLabel.setBackgroundResource(R.drawable.connect_button);
        connectButton.setEnabled(true);
        connectButton.setBackgroundResource(R.drawable.disconnect_button);
        connectButton.setText(getString(R.string.disconnect));

        if (connectionStateView.getState() != 2) {
            connectionStateView.setState(2);
        }

        if (subscribeActionView != null) {
            subscribeActionView.setEnabled(true);
        }

        // Refreshes the label and flag for the server that is now in use.
        showCurrentServer();
    }

    void playIntroAnimations() {
        // animations
        WeightAnimation anim = new WeightAnimation(segment1, 1, segment1Scale);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(500L);
        segment1.startAnimation(anim);
        anim = new WeightAnimation(segment2, 0, segment2Scale);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setDuration(500L);
        anim.setStartOffset(500);
        segment2.startAnimation(anim);
        // The connect button fades and scales in at 700 ms and the selector at 800 ms, each over
        // 200 ms.
        serverSelectButton.animate()
                .setStartDelay(800)
                .setDuration(200)
                .setInterpolator(new OvershootInterpolator())
                .alpha(1f)
                .scaleX(1.0f)
                .scaleY(1.0f);
        connectButton.animate()
                .setStartDelay(700)
                .setDuration(200)
                .setInterpolator(new OvershootInterpolator())
                .alpha(1f)
                .scaleX(1.0f)
                .scaleY(1.0f);
    }

    void showServerSelector() {
        // Acts only from GONE, so calls while the selector is visible or sliding out do nothing.
        if (serverSelectButton.getVisibility() == View.GONE) {
            serverSelectButton.setVisibility(View.VISIBLE);
            // Moves the selector up and the connect button down by buttonTranslation from their
            // resting positions, both over 500 ms.
            ObjectAnimator animatorTop = ObjectAnimator.ofFloat(serverSelectButton, "translationY", 0, -buttonTranslation);
            animatorTop.setDuration(500);
            animatorTop.setInterpolator(new OvershootInterpolator());
            ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(connectButton, "translationY", 0, buttonTranslation);
            animatorBottom.setDuration(500);
            animatorBottom.setInterpolator(new OvershootInterpolator());
            animatorTop.start();
            animatorBottom.start();
            showCurrentServer();
        }
    }

    public void onCurrentServerChanged() {
        int positionNew = ServerCache.getSelectedServerIndex();
        // A negative index means nothing is selected, and the same index means the server is
        // already shown; both are ignored.
        if (currentServerIndex != positionNew && positionNew >= 0) {
            Timber.d("onCurrentServerChanged spinnerPos = %d, positionNew = " + currentServerIndex);
            currentServerIndex = positionNew;
            showServer(ServerCache.getSelectedServer());

            // When idle, choosing a server connects through the normal button path. Otherwise the
            // host is asked to start the VPN, and the screen shows disconnecting until the
            // listener reports the next state.
            if (connectionState == 0) {
                onConnectButtonClick();
            } else {
                activityListener.startVpn();
                showDisconnectingState();
            }
        }
    }

    /**
     * Shows the label and flag of the given server
     *
     * @param currentServer server to show
     */
    public void showServer(@NonNull Server currentServer) {
        // Keeps currentServerIndex in step with the server actually shown, for later comparisons
        // in onCurrentServerChanged.
        currentServerIndex = ServerCache.getSelectedServerIndex();
        serverSelectLabel.setText(currentServer.label);
        // The flag is loaded as a square the size of the button height.
        ImageLoader.loadImage(getActivity(), currentServer.flagIconLarge, countryFlagView, buttonHeight, buttonHeight);
    }

    void hideServerSelector() {
        // Reverses the slide over 300 ms. The selector becomes GONE only when the top animation
        // ends, which lets showServerSelector run again afterward.
        if (serverSelectButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator animatorTop = ObjectAnimator.ofFloat(serverSelectButton, "translationY", -buttonTranslation, 0);
            animatorTop.setDuration(300);
            animatorTop.setInterpolator(new OvershootInterpolator());
            animatorTop.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    serverSelectButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(connectButton, "translationY", buttonTranslation, 0);
            animatorBottom.setDuration(300);
            animatorBottom.setInterpolator(new OvershootInterpolator());
            animatorTop.start();
            animatorBottom.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the fragment is
        // started.
        EventBus.getDefault().register(this);
        // State changes made while detached only updated connectionState, so the matching views
        // are set here; the default branch covers idle.
        switch (connectionState) {
            default:
                showCurrentServer();
                showDisconnectedState();
                break;
            case 1:
                showConnectingState();
                break;
            case 2:
                showConnectedState();
                break;
            case 3:
                showDisconnectingState();
                break;
        }
    }

    public void onSubscriptionChecked() {
        ClientInfo clientInfo = ApiRepository.getClientInfo();
        if (clientInfo != null) {
            // On the first launch with client info, the launch is marked done and the panel opens
            // for free accounts, with the formatted quota placed in the greeting.
            if (PrefsStore.isFirstLaunch()) {
                PrefsStore.markFirstLaunch();
                if (!ApiRepository.isActive()) {
                    long bytesTotal = clientInfo.bytes_total;
                    String trafficTotal = SystemUtils.formatBytes(bytesTotal);
                    enjoyText.setText(String.format(getString(R.string.enjoy_your_first_1_gb), trafficTotal));
                }
                setSubscribeViewExpanded(!ApiRepository.isActive());
            }
            // Premium accounts never keep the panel open.
            if (ApiRepository.isActive()) {
                collapseSubscribeView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreIdleState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops events once the fragment is no longer visible.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.subscribe_button:
                hostCallbacks.showPlansDialog();
                break;
            case R.id.server_select_button:
                hostCallbacks.showServersDialog();
                break;
            case R.id.connect_button:
                onConnectButtonClick();
                break;
            // The hidden button closes the panel, then acts as the connect button.
            case R.id.connect_button_hidden:
                collapseSubscribeView();
                onConnectButtonClick();
                break;
        }
    }

    /**
     * Translation the panel slides to when expanded; onCreate sets it to 0.
     */
    int expandStartOffset;
    int subscribeDialogHeight;
    /**
     * Height in pixels used for the traffic indicator's layout params.
     */
    int trafficIndicatorHeight;
    // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    int connectionState;

    synchronized void expandSubscribeView() {
        Timber.d("expandSubscribeView");
        // Posts to the calling thread's looper and waits 1000 ms. The visibility check then skips
        // the slide if the panel is already shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (subscribeView.getVisibility() != View.VISIBLE) {
                    subscribeView.setVisibility(View.VISIBLE);
                    AnimationUtils.slideView(subscribeView, expandStartOffset, new AnimationUtils.Callback() {
                        @Override
                        public void onDone() {
                            // If the account became premium during the slide, the panel slides
                            // back out.
                            if (ApiRepository.isActive()) {
                                collapseSubscribeView();
                            }
                        }
                    });
                }
            }
        }, 1000L);
    }

    void setSubscribeViewExpanded(boolean subscribeViewExpanded) {
        if (subscribeViewExpanded) {
            expandSubscribeView();
        } else {
            collapseSubscribeView();
        }
    }

    synchronized void collapseSubscribeView() {
        // Only a visible panel slides down to its hidden offset. It turns invisible when the slide
        // ends, which lets expandSubscribeView show it again.
        if (subscribeView.getVisibility() == View.VISIBLE) {
            Timber.d("collapseSubscribeView");
            AnimationUtils.slideView(subscribeView, subscribeDialogHeight, new AnimationUtils.Callback() {
                @Override
                public void onDone() {
                    subscribeView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Delivered on the main thread. A client info update closes the panel for premium accounts,
     * and a bytes update redraws the traffic bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VpnMessage event) {
        Timber.d("onMessageEvent " + event.name());
        switch (event) {
            case MSG_CLIENT_INFO_UPDATED:
                if (ApiRepository.isActive()) {
                    collapseSubscribeView();
                }
                break;
            case MSG_BYTES_SPENT_UPDATED:
                updateTrafficInfo();
                break;
        }
    }
}
