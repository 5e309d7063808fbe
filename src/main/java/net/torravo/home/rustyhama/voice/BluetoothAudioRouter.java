/*
 * Routes communication audio to a Bluetooth headset and tells a Listener when that route becomes
 * ready or is lost. start() picks a path by SDK level: on API 31 and up it selects a Bluetooth
 * communication device through AudioManager and watches communication-device changes, and on older
 * versions it starts SCO and watches the SCO state broadcast. A ten-second timeout on the main
 * handler fails the request if no connection arrives. The flags requested and connected are
 * guarded by the object's monitor and shared by the timeout, the broadcast receiver and the device
 * callbacks. stop() undoes whichever path was set up.
 */
package net.torravo.home.rustyhama.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.List;

final class BluetoothAudioRouter {
    /**
     * Both callbacks are delivered by posting to mainHandler, and they are never called while this
     * object's monitor is held.
     */
    interface Listener {
        void onBluetoothAudioReady();

        void onBluetoothAudioUnavailable();
    }

    private static final String TAG = "BluetoothAudioRouter";
    /**
     * Time from start() until connectTimeout fails the request if markConnected has not run by
     * then.
     */
    private static final long CONNECT_TIMEOUT_MS = 10_000L;

    private final Context context;
    private final AudioManager audioManager;
    private final Handler mainHandler;
    private final Listener listener;

    private boolean requested;
    private volatile boolean connected;
    private boolean receiverRegistered;
    /**
     * True only after setCommunicationDevice succeeded, so stopModernRoute clears the
     * communication device only when this router set it.
     */
    private boolean modernRouteSelected;
    private BroadcastReceiver scoReceiver;
    /**
     * Typed as Object; on API 31 and up it holds the change listener registered by Api31.start
     * until stopModernRoute removes it.
     */
    private Object communicationDeviceListener;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Skips the failure when stop() already ran or the route connected just before the
            // timeout fired.
            synchronized (BluetoothAudioRouter.this) {
                if (!requested || connected) return;
            }
            Log.w(TAG, "Bluetooth communication audio connection timed out");
            failRequest();
        }
    };

    BluetoothAudioRouter(Context context, AudioManager audioManager, Handler mainHandler, Listener listener) {
        this.context = context.getApplicationContext();
        this.audioManager = audioManager;
        this.mainHandler = mainHandler;
        this.listener = listener;
    }

    synchronized boolean isConnected() {
        return connected;
    }

    synchronized void start() {
        // A second start() while a request is active does nothing; a new attempt needs stop()
        // first.
        if (requested) return;
        requested = true;
        connected = false;
        mainHandler.removeCallbacks(connectTimeout);
        try {
            if (Build.VERSION.SDK_INT >= 31) startModernRoute();
            else startLegacyScoRoute();
        } catch (SecurityException e) {
            Log.w(TAG, "Bluetooth permission is missing", e);
            failRequest();
            return;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not request Bluetooth communication audio", e);
            failRequest();
            return;
        }
        // The timeout is armed only if the route neither failed nor connected synchronously; a
        // sticky connected SCO state or an already active Bluetooth device calls markConnected
        // first, so no timeout is posted.
        if (requested && !connected) mainHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    synchronized void stop() {
        mainHandler.removeCallbacks(connectTimeout);
        boolean active = requested || connected;
        requested = false;
        connected = false;
        // Teardown is skipped only when nothing was requested and no receiver or device listener
        // is left, so repeated stop() calls do no work.
        if (!active && !receiverRegistered && communicationDeviceListener == null) return;
        if (Build.VERSION.SDK_INT >= 31) stopModernRoute();
        else stopLegacyScoRoute();
    }

    void destroy() {
        stop();
    }

    private void startLegacyScoRoute() {
        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.w(TAG, "Bluetooth SCO is not available outside calls");
            failRequest();
            return;
        }
        // A disconnected state fails the request only after the link had connected, so a
        // disconnected state received before the link comes up is ignored and the timeout decides
        // instead.
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) return;
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    markConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    boolean wasConnected;
                    synchronized (BluetoothAudioRouter.this) {
                        wasConnected = requested && connected;
                    }
                    if (wasConnected) {
                        Log.w(TAG, "Bluetooth SCO audio disconnected");
                        failRequest();
                    }
                }
            }
        };
        // Passing mainHandler makes onReceive run on that handler; the returned sticky intent
        // carries the last SCO state, so a link that is already up marks the route connected right
        // away.
        Intent sticky = context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), null, mainHandler);
        receiverRegistered = true;
        if (sticky != null && sticky.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            markConnected();
        }
        // The SCO link comes up asynchronously; its connected state arrives later through the
        // receiver.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    private void startModernRoute() {
        if (!hasBluetoothConnectPermission(context)) {
            failRequest();
            return;
        }
        // Both callbacks run on mainHandler because Api31.start registers the change listener with
        // handler::post as its executor.
        Api31.RouteRequest route = Api31.start(audioManager, mainHandler,
                this::markConnected,
                () -> {
                    boolean wasConnected;
                    synchronized (BluetoothAudioRouter.this) {
                        wasConnected = requested && connected;
                    }
                    if (wasConnected) {
                        Log.w(TAG, "Bluetooth communication audio device disconnected");
                        failRequest();
                    }
                });
        if (route == null) {
            Log.w(TAG, "No usable Bluetooth communication audio device is available");
            failRequest();
            return;
        }
        communicationDeviceListener = route.listener;
        modernRouteSelected = true;
        // When the chosen device is already active, readiness is reported without waiting for a
        // change callback.
        if (route.active) markConnected();
    }

    /**
     * The posted callback rechecks the flags, so a stop() that runs before it suppresses
     * onBluetoothAudioReady.
     */
    private synchronized void markConnected() {
        if (!requested || connected) return;
        connected = true;
        mainHandler.removeCallbacks(connectTimeout);
        Log.i(TAG, "Bluetooth communication audio is ready");
        mainHandler.post(() -> {
            synchronized (BluetoothAudioRouter.this) {
                if (!requested || !connected) return;
            }
            listener.onBluetoothAudioReady();
        });
    }

    /**
     * Reading requested and stopping happen under one lock, so only the first of several failures
     * (timeout, disconnect, error) posts onBluetoothAudioUnavailable; later ones see requested
     * already false.
     */
    private void failRequest() {
        boolean notify;
        synchronized (this) {
            notify = requested;
            stop();
        }
        if (notify) mainHandler.post(listener::onBluetoothAudioUnavailable);
    }

    /**
     * Each step swallows its own RuntimeException, so a failing AudioManager call does not keep
     * the receiver registered.
     */
    private void stopLegacyScoRoute() {
        try {
            audioManager.setBluetoothScoOn(false);
        } catch (RuntimeException ignored) {
        }
        try {
            audioManager.stopBluetoothSco();
        } catch (RuntimeException ignored) {
        }
        if (receiverRegistered && scoReceiver != null) {
            try {
                context.unregisterReceiver(scoReceiver);
            } catch (RuntimeException ignored) {
            }
        }
        receiverRegistered = false;
        scoReceiver = null;
    }

    private void stopModernRoute() {
        // The field is cleared before removal, so a later stop() finds no listener and can return
        // early.
        Object listener = communicationDeviceListener;
        communicationDeviceListener = null;
        Api31.stop(audioManager, listener, modernRouteSelected);
        modernRouteSelected = false;
    }

    static boolean hasBluetoothConnectPermission(Context context) {
        // Below API 31 no runtime permission is checked and true is returned.
        return Build.VERSION.SDK_INT < 31
                || context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    private static final class Api31 {
        static RouteRequest start(AudioManager audioManager, Handler handler, Runnable connected, Runnable disconnected) {
            AudioDeviceInfo target = select(audioManager.getAvailableCommunicationDevices(),
                    audioManager.getCommunicationDevice());
            if (target == null) return null;
            AudioManager.OnCommunicationDeviceChangedListener changedListener = device -> {
                if (device != null && isBluetoothType(device.getType())) {
                    connected.run();
                } else {
                    disconnected.run();
                }
            };
            // Changes are delivered through handler::post, so both runnables run on the main
            // handler thread.
            audioManager.addOnCommunicationDeviceChangedListener(handler::post, changedListener);
            // On failure the change listener is removed before returning null, so nothing stays
            // registered.
            if (!audioManager.setCommunicationDevice(target)) {
                audioManager.removeOnCommunicationDeviceChangedListener(changedListener);
                return null;
            }
            AudioDeviceInfo active = audioManager.getCommunicationDevice();
            // active can be false when the switch completes later; the change listener then
            // reports the connection.
            return new RouteRequest(changedListener, active != null && isBluetoothType(active.getType()));
        }

        static void stop(AudioManager audioManager, Object listener, boolean clear) {
            if (clear) {
                try {
                    audioManager.clearCommunicationDevice();
                } catch (RuntimeException ignored) {
                }
            }
            if (listener instanceof AudioManager.OnCommunicationDeviceChangedListener) {
                try {
                    audioManager.removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) listener);
                } catch (RuntimeException ignored) {
                }
            }
        }

        /**
         * Prefers the current device if it is already Bluetooth, otherwise returns the first
         * Bluetooth device in list order; for example, with the earpiece current and [speaker, SCO
         * headset] available it returns the SCO headset, and a null list or no match gives null.
         */
        private static AudioDeviceInfo select(List<AudioDeviceInfo> available, AudioDeviceInfo current) {
            if (current != null && isBluetoothType(current.getType())) return current;
            if (available == null) return null;
            for (AudioDeviceInfo device : available) {
                if (device != null && isBluetoothType(device.getType())) return device;
            }
            return null;
        }

        private static boolean isBluetoothType(int type) {
            // Only SCO and BLE headset types count; any other type, such as TYPE_BLUETOOTH_A2DP,
            // is treated as not Bluetooth.
            return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
        }

        /**
         * Result of Api31.start: the listener that must be removed later, and whether Bluetooth
         * was already the active communication device.
         */
        static final class RouteRequest {
            final Object listener;
            final boolean active;

            RouteRequest(Object listener, boolean active) {
                this.listener = listener;
                this.active = active;
            }
        }
    }
}
