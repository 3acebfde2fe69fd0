/*
 * Registers one connectivity-change broadcast receiver for the process and forwards each broadcast
 * to the NetworkListeners it holds. register() must be called with a context before listeners hear
 * anything; addListener() only stores them. The listener list is guarded by its own lock, and each
 * broadcast works on a copy.
 */
package com.beldedor.playablead.loader.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.up.channel.Util;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    private List<NetworkListener> listeners = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * Set only after registerReceiver succeeds, so a failed registration is tried again on the
     * next register() call.
     */
    private boolean registered;

    private static volatile NetworkMonitor instance;
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register(Context context) {
        if (registered) {
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    boolean connected = Util.isNetworkAvailable(context);
                    int type = Util.getNetworkSubType(context);
                    // The second callback argument is true only when getNetworkSubType returns 1.
                    boolean isWifi = type == 1;
                    if (listeners != null) {
                        // The copy lets listeners add or remove themselves during callbacks, and
                        // no lock is held while calling out.
                        ArrayList<NetworkListener> list = new ArrayList<>();
                        synchronized (listeners) {
                            list.addAll(listeners);
                        }
                        for (NetworkListener l : list) {
                            try {
                                l.onNetworkChanged(connected, isWifi);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.registerReceiver(receiver, filter);
            registered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(NetworkListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        synchronized (listeners) {
            // Duplicates by equals are ignored, so repeated adds still give one callback per
            // broadcast.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }
}
