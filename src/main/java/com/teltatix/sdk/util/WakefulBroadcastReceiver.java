package com.teltatix.sdk.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receiver base that keeps the device awake from starting a service until the service reports
 * its intent done with completeWakefulIntent(intent).
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.teltatix.sdk.WAKE_LOCK_ID";

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

    private static int nextId = 1;

    /**
     * Starts the service and holds a partial wake lock for it, released by
     * completeWakefulIntent(intent) or after a minute at the latest.
     */
    public static void startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId++;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            if (service == null) return;

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "TeltaTix:" + service.getShortClassName());
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(60 * 1000L);
            wakeLocks.put(id, wakeLock);
        }
    }

    /**
     * Releases the wake lock taken for this intent; false when the intent was not started
     * wakefully.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) return false;
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
            }
        }
        return true;
    }
}
