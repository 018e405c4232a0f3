/*
 * Shows the server list. ServerAdapter is filled from ServerCache, and a one-time hint fades out
 * the first time the dialog opens. An upgrade row is shown unless ApiRepository reports the
 * account as active. The upgrade row opens the plans dialog; any other clicked view is treated as
 * a list row, stored as the selection in ServerCache and reported to the host. Between onStart and
 * onStop the fragment is registered on the default EventBus and reloads the list when servers or
 * the selection change. On stop it unregisters and reports -1 to the host.
 */
package com.valtavo.app.dialogs;

import timber.log.Timber;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.blinkvpn.free.app.R;
import com.valtavo.app.adapter.ServerAdapter;
import com.valtavo.app.activities.views.VpnView;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.api.ServerCache;
import com.valtavo.app.retrofit.model.Server;
import com.valtavo.app.service.VpnMessage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerSelectFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ServerSelectFragment.class.getSimpleName();

    /**
     * Host activity, cast in onCreate; it must implement VpnView.
     */
    VpnView callback;
    TextView updateWarning;
    private RecyclerView recyclerView;
    private View enableAllView;
    ServerAdapter serverAdapter;
    /**
     * A single animation from full opacity to transparent, configured when fadeOutWarning runs.
     */
    AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callback = (VpnView) getActivity();
        // create adapter with the selected server index
        serverAdapter = new ServerAdapter(getActivity(), this, ServerCache.getSelectedServerIndex());
        loadServers();
    }

    /* load server from cache */
    private void loadServers() {
        List<Server> servers = ServerCache.getServers();
        // When the cache holds no list, the adapter keeps any items it already has.
        if ( servers!= null) {
            serverAdapter.setItems(servers);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server_select, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before the dialog's content is set, so it is done
        // here.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        // Retrieve the view used for the title
        TextView textView = (TextView) dialog.findViewById(android.R.id.title);
        // Apply padding to the title view (if formatted)
        if (textView != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.dialog_content_padding);
            textView.setPadding(padding, 0 , 0, 0);
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateWarning = (TextView) view.findViewById(R.id.servers_update_warning);
        enableAllView = view.findViewById(R.id.enable_all);
        enableAllView.setOnClickListener(this);
        // Premium user hidden
        enableAllView.setVisibility(ApiRepository.isActive()?View.GONE:View.VISIBLE);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        // Without an item animator, notifyDataSetChanged redraws rows with no change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(serverAdapter);
        // The flag is stored on the first open, so the hint fades only then. On later opens it is
        // hidden at once.
        if (!PrefsStore.getBoolean("SERVERS_DIALOG_OPEN_FLAG")) {
            // fade out warning message
            PrefsStore.putBoolean("SERVERS_DIALOG_OPEN_FLAG", true);
            fadeOutWarning();
        } else {
            updateWarning.setVisibility(View.GONE);
        }
    }

    /* hide warning message with animation */
    void fadeOutWarning() {
        // Example: the hint stays fully visible for 6000 ms, then fades over 3000 ms, which is
        // gone after about 9 seconds in total.
        fadeAnimation.setStartOffset(6000);
        fadeAnimation.setDuration(3000);
        fadeAnimation.setInterpolator(new DecelerateInterpolator());
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden at the end, because an AlphaAnimation without fill-after leaves the view
                // at full opacity once it finishes.
                updateWarning.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        updateWarning.startAnimation(fadeAnimation);
    }

    /* EventBus: reload servers when they are updated */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VpnMessage message) {
        Timber.d("onMessageEvent " + message.name());
        switch (message) {
            case MSG_SERVERS_UPDATED:
            case MSG_SELECTED_SERVER_UPDATED:
                // An event can arrive after the fragment is removed; the reload runs only while it
                // is added.
                if (isAdded()) {
                    loadServers();
                    // A full refresh, since either the list or the highlighted selection may have
                    // changed.
                    serverAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so events are received only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Reports -1 on every stop. This includes the stop that follows a row click which already
        // reported a real index.
        callback.onServerSelected(-1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_all:
                callback.showPlansDialog();
                break;
            default:

                // get selected server and save into prefs
                int index = recyclerView.getChildAdapterPosition(v);
                ServerCache.selectServer(index);
                callback.onServerSelected(index);
                break;
        }
        // Both the upgrade row and a row click close the dialog after their host call.
        this.dismiss();
    }
}
