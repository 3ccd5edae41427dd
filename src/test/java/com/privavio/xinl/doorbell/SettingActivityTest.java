package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.AiPN.AiPNDataCenter;
import com.p2p.dao.DaoManager;
import com.p2p.dao.DaoUtilsStore;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;
import com.privavio.xinl.doorbell.activity.main.FeedbackActivity;
import com.privavio.xinl.doorbell.activity.main.MainActivity;
import com.privavio.xinl.doorbell.activity.setting.DeviceNameActivity;
import com.privavio.xinl.doorbell.activity.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private DoorbellStandIn device;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // Without a card folder the device's info reply reports SDCardSwitch "0".
        device = TestDevice.start(null);
    }

    @After
    public void tearDown() throws Exception {
        P2PManager.getInstance().close();
        device.close();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // Gives the resource id the icon was made from, or fails if the view has no drawable.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // As MainActivity leaves it: the device stored and connected; then its settings screen.
    private SettingActivity openSettings() {
        // Storing, connecting and starting the thread come before the activity is built, so the
        // screen finds both a stored device and a session to query.
        TestDevice.saveDevice(TestDevice.DID);
        P2PManager.getInstance().connect(TestDevice.DID);
        P2PManager.getInstance().threadStart(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("deviceID", TestDevice.DID);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        TestDevice.waitFor("the device info", 5000, () -> text(a, R.id.tvVersion).equals("1.0.0"));
        return a;
    }

    private static boolean storedSubscription() {
        // Clears greenDAO's cache of entities, so the query below reads the row from the database
        // instead of returning the object the activity may have changed in memory.
        DaoManager.getInstance().getDaoSession().getLocalDeviceDao().detachAll();
        return DaoUtilsStore.getInstance().getLocalDeviceUtils().queryById(TestDevice.DID).isSubOK;
    }

    @Test
    public void settingsShowTheDeviceToggleSwitchesAndDelete() {
        SettingActivity a = openSettings();
        assertEquals("Front door DemoWiFi", text(a, R.id.tvName) + " " + text(a, R.id.tvWifiName));
        assertEquals(R.drawable.btn_off, icon(a, R.id.ivDetectSwitch));
        a.findViewById(R.id.ivDetectSwitch).performClick();
        TestDevice.waitFor("motion detection on", 3000, () -> icon(a, R.id.ivDetectSwitch) == R.drawable.btn_on);
        assertTrue(device.isMotionDetection());
        a.findViewById(R.id.ivSubscribeSwitch).performClick();
        // Checked without waiting: both the stored flag and the push subscription are set during
        // the click.
        assertTrue(storedSubscription());
        assertEquals(Boolean.TRUE, AiPNDataCenter.getInstance().aipnSDK.subscriptions.get(TestDevice.DID));
        a.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // Confirming delete ends the P2P session (-1 handle), empties the table and finishes with
        // RESULT_OK.
        assertEquals(-1, P2PManager.getInstance().getHandleSession());
        assertTrue(DaoUtilsStore.getInstance().getLocalDeviceUtils().queryAll().isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void renameFromSettings() {
        SettingActivity setting = openSettings();
        setting.findViewById(R.id.llDeviceName).performClick();
        // The settings screen opens the rename screen for a result; its intent is kept so it can
        // be handed back below.
        Intent intent = shadowOf(setting).getNextStartedActivityForResult().intent;
        DeviceNameActivity a = Robolectric.buildActivity(DeviceNameActivity.class, intent).setup().get();
        TestDevice.waitFor("the device", 3000, () -> text(a, R.id.tvUID).equals(TestDevice.DID));
        assertEquals("Front door", text(a, R.id.tvName));
        a.findViewById(R.id.llDeviceName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // An empty name is refused with a toast, and the dialog stays open.
        assertEquals(a.getString(R.string.please_enter_device_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etName)).setText("Garage");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(dialog.isShowing());
        // tvRight saves the name into the database and sets RESULT_OK.
        a.findViewById(R.id.tvRight).performClick();
        DaoManager.getInstance().getDaoSession().getLocalDeviceDao().detachAll();
        assertEquals("Garage", DaoUtilsStore.getInstance().getLocalDeviceUtils().queryById(TestDevice.DID).name);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Delivering the result makes the settings screen show the new name.
        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, null);
        TestDevice.waitFor("the new name", 3000, () -> text(setting, R.id.tvName).equals("Garage"));
    }

    @Test
    public void contactUsOpensAndCloses() {
        // Needs no stored device: the contact screen opens from the main screen's second title
        // icon.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivTitleRightSecond).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        assertEquals(a.getString(R.string.contact_us), text(a, R.id.tvTitle));
        a.findViewById(R.id.ivTitleLeft).performClick();
        assertTrue(a.isFinishing());
    }
}
