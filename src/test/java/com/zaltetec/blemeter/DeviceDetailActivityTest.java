/*
 * Runs DeviceDetailActivity under Robolectric: one test checks how each intent extra is formatted
 * into its text view and which values appear when no extras are given, the other drives the
 * options menu and checks the activity or toast each item produces. Started activities are read
 * back from the shadow's queue, which the second test consumes in order.
 */
package com.zaltetec.blemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views and action bar
     * exist on return.
     */
    private static DeviceDetailActivity launch(Intent intent) {
        return Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text as a plain string.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachExtraAndFallsBackWithoutThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("address", "AA:BB:CC:DD:EE:01").putExtra("name", "Phone")
                .putExtra("manufacturer", "Apple, Inc.").putExtra("type", "LE")
                .putExtra("uuid", "0000fd6f-0000-1000-8000-00805f9b34fb")
                .putExtra("avgrssi", -65.25).putExtra("distance", 3.46).putExtra("pings", 7);
        DeviceDetailActivity activity = launch(intent);
        assertEquals("AA:BB:CC:DD:EE:01", text(activity, R.id.detail_address));
        assertEquals("Phone", text(activity, R.id.detail_name));
        assertEquals("Apple, Inc.", text(activity, R.id.detail_manufacturer));
        assertEquals("LE", text(activity, R.id.detail_type));
        assertEquals("0000fd6f-0000-1000-8000-00805f9b34fb", text(activity, R.id.detail_uuid));
        // Doubles are shown with one decimal, so -65.25 becomes "-65.3" and 3.46 becomes "3.5m"
        // with the unit appended.
        assertEquals("-65.3", text(activity, R.id.detail_avgrssi));
        assertEquals("3.5m", text(activity, R.id.detail_distance));
        assertEquals("7", text(activity, R.id.detail_pings));
        assertEquals("BLE Meter", activity.getActionBar().getTitle().toString());

        // With no extras every field falls back to a default; these four assertions pin those
        // defaults.
        DeviceDetailActivity bare = launch(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class));
        assertEquals("", text(bare, R.id.detail_name));
        assertEquals("99.0", text(bare, R.id.detail_avgrssi));
        assertEquals("10.0m", text(bare, R.id.detail_distance));
        assertEquals("1", text(bare, R.id.detail_pings));
    }

    @Test
    public void menuOpensHomeAndInfoRefusesCalibrationAndUpFinishes() {
        DeviceDetailActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class));
        // The activity fills a real menu from its own menu resource, as the action bar would.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.detail_name)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Home", menu.findItem(R.id.menu_home).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_home));
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // info item's intent.
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_info));
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoDisplayActivity.class.getName(), info.getComponent().getClassName());
        // The info intent is started for real to check that its first content child shows the
        // info_text string.
        InfoDisplayActivity infoActivity = Robolectric.buildActivity(InfoDisplayActivity.class, info).setup().get();
        ViewGroup content = infoActivity.findViewById(android.R.id.content);
        assertEquals(infoActivity.getString(R.string.info_text), ((TextView) content.getChildAt(0)).getText().toString());

        // Calibration starts nothing and only shows a toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_calibrate));
        assertEquals("Calibration functionality not available", ShadowToast.getTextOfLatestToast());

        // The framework delivers the action bar's up arrow as android.R.id.home.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        // The up arrow finishes the detail activity rather than starting a new one.
        assertTrue(activity.isFinishing());
    }
}
