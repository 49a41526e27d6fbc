/*
 * Sets up the device side for a Robolectric run. The constructor fakes a GSM phone, an active
 * Wi-Fi connection and an Android ID. putSettings writes permanent_config and loads the
 * configuration. run pumps the main looper and starts the services the app requested through
 * startService. It keeps one controller per service class, so repeated starts reach the same
 * instance. visibleTexts and writePng read the resulting screen.
 */
package com.soltenix.mobilemonitor.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltenix.mobilemonitor.common.Configuration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, and no more: a phone identity, a Wi-Fi network, settings put on the device
 * before the start (permanent_config, as an operator would), services started when the app asks
 * for them, and the main looper run while background threads work.
 */
public final class Host {

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public Host(Application app) {
        this.app = app;
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone with a fixed device ID, with READ_PHONE_STATE granted so the app may read
        // it.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Connected to a Wi-Fi network.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setNetworkId(1);
        shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected Wi-Fi one, so connectivity queries see a network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /**
     * Writes settings ("KEY=VALUE;KEY=VALUE") to permanent_config and loads the configuration.
     */
    public void putSettings(String settings) throws IOException {
        if (settings == null || settings.trim().isEmpty()) {
            return;
        }
        // "A=1; B=2" becomes the lines "A=1" and "B=2", and the file is replaced, not appended to.
        // A null or blank argument writes nothing and leaves the configuration unloaded.
        StringBuilder content = new StringBuilder();
        for (String setting : settings.split(";")) {
            content.append(setting.trim()).append("\n");
        }
        try (FileOutputStream out = app.openFileOutput("permanent_config", Context.MODE_PRIVATE)) {
            out.write(content.toString().getBytes());
        }
        Configuration.load(app);
    }

    /**
     * Runs the main looper for the given time, starting the services the app asks for.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // do-while makes at least one pass, even for 0 ms. Idling before starting services runs
        // what the app posted, and idling after runs what onStartCommand posted. The 20 ms sleep
        // gives background threads time to work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void startRequestedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Drains every queued start, including starts queued by services started earlier in this
        // loop.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // Implicit intents and services of other packages are skipped.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            try {
                // Created once per class and reused, as on a device. A second start reaches the
                // same instance with the next startId: 1, 2, 3 and so on.
                if (controller == null) {
                    Class<? extends Service> clazz = (Class<? extends Service>) Class.forName(component.getClassName());
                    controller = Robolectric.buildService(clazz, intent).create();
                    services.put(component.getClassName(), controller);
                }
                controller.get().onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public <T extends Service> T service(Class<T> clazz) {
        ServiceController<? extends Service> controller = services.get(clazz.getName());
        // Null when the app has not started that service.
        return controller == null ? null : clazz.cast(controller.get());
    }

    /**
     * The texts of the visible text views, buttons and fields, in layout order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view hides its whole subtree, since its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Falls back to the hint: an empty field with the hint "PIN" gives "EditText: PIN".
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void writePng(View view, File file) throws IOException {
        // A view not yet laid out has size 0, and createBitmap rejects zero sizes, so each side is
        // at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
