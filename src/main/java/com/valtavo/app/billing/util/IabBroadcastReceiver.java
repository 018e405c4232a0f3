package com.valtavo.app.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies its listener
 * whenever a broadcast is received.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{
    /** Listener interface for IAB events */
    public interface Listener
    {
        void onReceived();
    }

    private final Listener listener;

    public IabBroadcastReceiver(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * The intent and context are ignored. With a null listener every broadcast does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (listener != null) listener.onReceived();
    }
}
