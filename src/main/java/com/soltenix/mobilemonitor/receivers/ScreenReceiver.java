package com.soltenix.mobilemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltenix.mobilemonitor.services.GacelaService;

public final class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, GacelaService.class);
        i.setAction(intent.getAction());
        i.putExtras(intent);

        context.startService(i);
    }
}
