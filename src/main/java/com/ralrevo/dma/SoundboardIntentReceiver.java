package com.ralrevo.dma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ignores every intent it gets.
 */
public class SoundboardIntentReceiver extends BroadcastReceiver {
    /**
     * Every broadcast delivered here is dropped with no effect.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // do nothing
    }
}
