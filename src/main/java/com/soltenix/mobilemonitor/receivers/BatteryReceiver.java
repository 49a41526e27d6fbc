package com.soltenix.mobilemonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltenix.mobilemonitor.services.GacelaService;

public final class BatteryReceiver extends BroadcastReceiver {

    private int lastBatteryLevel = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        int batteryLevel = intent.getIntExtra("level", -1);

        if (lastBatteryLevel == -1 || lastBatteryLevel != batteryLevel) {
            //battery level actually changed, reinit base state
            lastBatteryLevel = batteryLevel;

            Intent i = new Intent(context, GacelaService.class);
            i.setAction(intent.getAction());
            i.putExtras(intent);
            i.setData(intent.getData());
            context.startService(i);
        }


    }
}
