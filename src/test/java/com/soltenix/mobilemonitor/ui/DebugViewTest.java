/*
 * Tests how the debug view of DefaultActivity is opened and what its pages show. The view opens by
 * a key sequence read from onKeyDown or by repeated save menu items, within a time delay taken
 * from the settings. The helpers start the activity against BackendStub with the served
 * configuration, press keys, and read a page's visible texts by building it through the pager's
 * own adapter. Settings are put before the activity is built, so it reads them at setup.
 */
package com.soltenix.mobilemonitor.ui;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.soltenix.backendstub.BackendStub;
import com.soltenix.gxlza.R;
import com.soltenix.mobilemonitor.AppTestBase;
import com.soltenix.mobilemonitor.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DebugViewTest extends AppTestBase {

    private static final int MENU = KeyEvent.KEYCODE_MENU;
    private static final int BACK = KeyEvent.KEYCODE_BACK;

    private DefaultActivity start(String settings) throws Exception {
        BackendStub.start();
        configureDevice(SERVED_CONFIG, servedConfig());
        host.putSettings(settings);
        DefaultActivity activity = Robolectric.buildActivity(DefaultActivity.class).setup().get();
        host.run(500);
        return activity;
    }

    /**
     * Only key-down events are sent; the sequence is judged on these alone.
     */
    private static void press(DefaultActivity activity, int... keys) {
        for (int key : keys) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    private DefaultActivity openDebugView(String settings) throws Exception {
        DefaultActivity activity = start(settings);
        // The default sequence is three MENU presses and then BACK.
        press(activity, MENU, MENU, MENU, BACK);
        return activity;
    }

    /** The texts of a debug page's rows, made by the page's own adapter. */
    private static List<String> page(DefaultActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.debugviewpager);
        // instantiateItem builds the page without the pager having to display it. A ListView's
        // rows exist only through its adapter, so each row is made with getView.
        View page = (View) pager.getAdapter().instantiateItem(pager, position);
        List<String> texts = new ArrayList<String>();
        if (page instanceof ListView) {
            ListAdapter rows = ((ListView) page).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                texts.addAll(Host.visibleTexts(rows.getView(i, null, (ListView) page)));
            }
        } else {
            texts.addAll(Host.visibleTexts(page));
        }
        return texts;
    }

    @Test
    public void keySequenceOrTheSaveItemOpensTheDebugView() throws Exception {
        DefaultActivity activity = openDebugView("");

        assertTrue(Host.visibleTexts(activity.findViewById(R.id.debugTabPageIndicator)).containsAll(java.util.Arrays.asList(
                "TabView: Control", "TabView: Signature", "TabView: Status", "TabView: Config", "TabView: Surveys",
                "TabView: Logs", "TabView: Logfile")));
        // The selected tab's label reads on the light background.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.debugTabPageIndicator)).getChildAt(0);
        assertEquals(app.getResources().getColor(R.color.text), ((TextView) tabs.getChildAt(0)).getCurrentTextColor());
        activity.findViewById(R.id.debugCloseButton).performClick();
        assertNull(activity.findViewById(R.id.debugviewpager));

        // The proxy answers getItemId with the save id and null for every other method.
        final MenuItem save = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? R.id.menu_save : null);
        for (int i = 0; i < 3; i++) {
            activity.onOptionsItemSelected(save);
        }
        // After three saves, a single BACK opens the view.
        press(activity, BACK);
        assertNotNull(activity.findViewById(R.id.debugviewpager));
    }

    @Test
    public void slowOrWrongSequenceOpensNothing() throws Exception {
        DefaultActivity activity = start("DEBUGVIEWTIMEDELAY=1");
        // The wrong order opens nothing.
        press(activity, MENU, MENU, BACK, BACK);
        assertNull(activity.findViewById(R.id.debugviewpager));

        press(activity, MENU, MENU, MENU);
        // The right keys, but the 1100 ms pause before BACK goes past the delay of 1 set here.
        Thread.sleep(1100);
        press(activity, BACK);
        assertNull(activity.findViewById(R.id.debugviewpager));
    }

    @Test
    public void aCompletedSequenceThatOpenedNothingStartsOver() throws Exception {
        // The first key of a one-key sequence completes it outside the interval; the next one
        // starts it over and opens the view.
        DefaultActivity activity = start("DEBUGKEYCODESEQUENCE=" + MENU);
        press(activity, MENU, MENU);
        assertNotNull(activity.findViewById(R.id.debugviewpager));
    }

    @Test
    public void controlButtonRunsItsTaskAndShowsTheOutcome() throws Exception {
        DefaultActivity activity = openDebugView("");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.debugviewpager);
        View control = (View) pager.getAdapter().instantiateItem(pager, 0);
        // The page object is built by the adapter, and its button starts the configuration update
        // task against BackendStub.
        control.findViewById(R.id.debugConfigUpdateButton).performClick();
        host.run(1500);

        assertEquals("Configuration successfully updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void softwareUpdateButtonIsHiddenInAMarketRelease() throws Exception {
        DefaultActivity activity = openDebugView("MARKETRELEASE=1");

        // In a market release the control page keeps the upload button and hides the software
        // update button.
        assertTrue(page(activity, 0).contains("Button: Upload logfiles"));
        assertFalse(page(activity, 0).contains("Button: Software update"));
    }

    @Test
    public void pagesShowTheWrittenLogfile() throws Exception {
        DefaultActivity activity = start("");
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        host.run(2500);
        press(activity, MENU, MENU, MENU, BACK);

        List<String> status = page(activity, 2);
        assertTrue(status.toString(), status.contains("TextView: " + SERVED_CONFIG));
        // The status page (index 2) shows the configuration name and, directly after the
        // "Logfiles" label, a count of 1. The signature page (index 1) shows the version.
        assertEquals("TextView: 1", status.get(status.indexOf("TextView: Logfiles") + 1));
        assertTrue(page(activity, 1).contains("TextView: 1.0.0.0"));
        List<String> logs = page(activity, 5);
        // The Logs page (index 5) lists the file name in its first row and the size in bytes in
        // its second.
        String name = logs.get(0).substring("TextView: ".length());
        assertTrue(name.startsWith("leolog") && logs.get(1).matches("TextView: \\d+ bytes"));

        ListView files = (ListView) ((ViewPager) activity.findViewById(R.id.debugviewpager)).getAdapter()
                .instantiateItem((ViewPager) activity.findViewById(R.id.debugviewpager), 5);
        // The Logs page fills the Logfile page that the pager holds.
        page(activity, 6);
        // Clicking the first file shows its decrypted content on the Logfile page (index 6).
        files.performItemClick(null, 0, 0);
        String lines = page(activity, 6).toString();
        assertTrue(lines, lines.contains("#LEOVersion=1.0.0.0") && lines.matches("(?s).*\\d+,31,64.*"));
    }
}
