package com.soltenix.mobilemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltenix.mobilemonitor.services.GacelaService;

/**
 * Hands the SD card intents, with their data URI, to GacelaService.
 */
public final class SDCardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, GacelaService.class);
        i.setAction(intent.getAction());
        i.putExtras(intent);
        i.setData(intent.getData());
        context.startService(i);
    }
}
