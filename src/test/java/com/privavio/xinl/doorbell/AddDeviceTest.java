/*
 * Runs the add-device flow under Robolectric the way a user would. The tip screen leads to the QR
 * scanner, and a scanned code either stores the device or leads to Wi-Fi set-up. Wi-Fi set-up
 * produces a JSON payload shown as a QR code on ShapeActivity, and a result dialog leads back to
 * MainActivity. Each test starts a TestDevice first and closes it and P2PManager afterwards; tests
 * close the device before the steps that take the offline path. Started activities are read
 * through next.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.p2p.dao.DaoUtilsStore;
import com.p2p.manager.LocalDevice;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;
import com.privavio.xinl.doorbell.activity.add.AddDeviceTipActivity;
import com.privavio.xinl.doorbell.activity.add.AddDeviceWifiActivity;
import com.privavio.xinl.doorbell.activity.add.MyCaptureActivity;
import com.privavio.xinl.doorbell.activity.add.ShapeActivity;
import com.privavio.xinl.doorbell.activity.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceTest {
    /**
     * The scanner's QR text is a JSON object with CODE, DID and APIL fields; tests vary it by
     * replacing the CODE value or removing the APIL pair.
     */
    private static final String QR = "{\"CODE\":\"HUNUO666\",\"DID\":\"" + TestDevice.DID + "\",\"APIL\":\"x\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private DoorbellStandIn device;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        device = TestDevice.start(null);
    }

    @After
    public void tearDown() throws Exception {
        P2PManager.getInstance().close();
        device.close();
    }

    private Intent next(Class<?> expected) {
        // A one-element array, because the lambda cannot assign a local. Each
        // getNextStartedActivity call removes the intent from Robolectric's queue, so the one that
        // ends the wait is kept here instead of being lost.
        Intent[] i = new Intent[1];
        TestDevice.waitFor("start of " + expected.getSimpleName(), 5000,
                () -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Compares against the first activity started since the last read, so any other start
        // before it fails the test.
        assertEquals(expected.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        // Searches depth-first in child order and returns the first match; a view that is not a
        // ViewGroup ends the loop at once.
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            View f = find(((ViewGroup) v).getChildAt(n), type);
            if (f != null) return f;
        }
        return null;
    }

    private static View button(Activity a) {
        return find(a.findViewById(android.R.id.content), Button.class);
    }

    /** As the user: tip screen, its button, then the scanner with the camera allowed. */
    private MyCaptureActivity scanner() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        button(Robolectric.buildActivity(AddDeviceTipActivity.class).setup().get()).performClick();
        return Robolectric.buildActivity(MyCaptureActivity.class, next(MyCaptureActivity.class)).setup().get();
    }

    /** Shows text as a QR code to the camera: the Y plane of a 640x480 NV21 preview frame. */
    private static void scan(MyCaptureActivity a, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
        // An NV21 frame is 640 * 480 luma bytes followed by half as many chroma bytes, 460800 in
        // all; only the luma part is filled, and the chroma bytes stay 0.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            // Byte i is pixel (i % 640, i / 640). Columns 0 to 479 copy the 480x480 QR code, with
            // black modules as 0 and the rest as 255; columns 480 to 639 are 255.
            frame[i] = (byte) (i % 640 < 480 && m.get(i % 640, i / 640) ? 0 : 255);
        }
        // Reads the capture helper's private camera field, so the shadow can feed the frame to the
        // preview callback the scanner registered.
        Camera camera = ReflectionHelpers.getField(a.getCaptureHelper(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static List<LocalDevice> stored() {
        return DaoUtilsStore.getInstance().getLocalDeviceUtils().queryAll();
    }

    @Test
    public void scanningAnOnlineDeviceStoresItAloneAndShowsAlreadyNetworked() throws Exception {
        // A second device is saved first; the size assertion below requires it to be gone after
        // the scan.
        TestDevice.saveDevice("OTHER-000002-ABCDE");
        scan(scanner(), QR);
        TestDevice.waitFor("the dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(1, stored().size());
        assertEquals(TestDevice.DID, stored().get(0).deviceID);
        assertEquals("x", stored().get(0).apil);
        // The scan must also send a broadcast whose action is MainActivity.ADD_DEVICE.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MainActivity.ADD_DEVICE.equals(i.getAction())));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnComplete).performClick();
        next(MainActivity.class);
    }

    @Test
    public void otherCodeAndNonJsonAreIgnoredAndAnOfflineDeviceGoesToWifiSetUp() throws Exception {
        scan(scanner(), "not json");
        MyCaptureActivity a = scanner();
        // The same JSON with a different CODE value; neither this scan nor the non-JSON one may
        // store a device or start an activity.
        scan(a, QR.replace("HUNUO666", "OTHER1"));
        assertTrue(stored().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        device.close();
        scan(a, QR);
        // With the device closed, a valid code must lead to Wi-Fi set-up carrying the DID and APIL
        // from the QR code.
        Intent wifi = next(AddDeviceWifiActivity.class);
        assertEquals(TestDevice.DID, wifi.getStringExtra("DID"));
        assertEquals("x", wifi.getStringExtra("APIL"));
    }

    @Test
    public void aBadQrLeavesTheScannerScanning() throws Exception {
        device.close();
        MyCaptureActivity a = scanner();
        scan(a, "not json");
        // Valid JSON without the APIL pair. Like the non-JSON text, it must start nothing, since
        // next below fails if the first started activity is not AddDeviceWifiActivity.
        scan(a, QR.replace(",\"APIL\":\"x\"", ""));
        scan(a, QR);
        assertEquals(TestDevice.DID, next(AddDeviceWifiActivity.class).getStringExtra("DID"));
    }

    @Test
    public void wifiSetUpShowsAQrOfTheNetworkAndTheOnlineDeviceCompletes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AddDeviceWifiActivity w = Robolectric.buildActivity(AddDeviceWifiActivity.class,
                new Intent(app, AddDeviceWifiActivity.class).putExtra("DID", TestDevice.DID).putExtra("APIL", "x")).setup().get();
        TextView ssid = w.findViewById(R.id.tvWifiName);
        // Before any Wi-Fi connection info is set, the SSID field shows the please-open-Wi-Fi
        // prompt.
        assertEquals(w.getString(R.string.please_open_the_WIFI), ssid.getText().toString());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        w.findViewById(R.id.tvChangeNetwork).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", pick.getAction());
        // Even a cancelled pick result must refresh the field from the connection info set above.
        shadowOf(w).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("HomeNet", ssid.getText().toString());

        EditText password = w.findViewById(R.id.etPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        w.findViewById(R.id.ivPassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        w.findViewById(R.id.ivPassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        button(w).performClick();
        assertEquals(w.getString(R.string.please_enter_WiFi_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        password.setText("secret1");
        button(w).performClick();
        Intent shape = next(ShapeActivity.class);
        JSONObject json = new JSONObject(shape.getStringExtra("json"));
        // All four JSON fields are checked in one string, in the order SSID, PWD, DID, APIL.
        assertEquals("HomeNet secret1 " + TestDevice.DID + " x", json.getString("SSID") + " " + json.getString("PWD")
                + " " + json.getString("DID") + " " + json.getString("APIL"));

        ImageView qr = Robolectric.buildActivity(ShapeActivity.class, shape).setup().get().findViewById(R.id.ivQRCode);
        TestDevice.waitFor("the QR and the dialog", 5000, () -> qr.getDrawable() != null && ShadowDialog.getLatestDialog() != null);
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels yields ARGB ints, which RGBLuminanceSource reads directly; decoding the shown
        // QR code must give back the exact JSON extra.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        assertEquals(shape.getStringExtra("json"), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnComplete).performClick();
        next(MainActivity.class);
    }

    @Test
    public void offlineDeviceGetsTheFailDialogAfterSixTriesAndItsButtonPollsAgain() throws Exception {
        device.close();
        long start = System.currentTimeMillis();
        // With the device closed, ShapeActivity is started directly with an empty JSON object and
        // the DID.
        Robolectric.buildActivity(ShapeActivity.class, new Intent(app, ShapeActivity.class)
                .putExtra("json", "{}").putExtra("DID", TestDevice.DID)).setup();
        TestDevice.waitFor("the fail dialog", 40000, () -> ShadowDialog.getLatestDialog() != null);
        // The fail dialog must not appear until 29 seconds have passed since the activity started.
        assertTrue(System.currentTimeMillis() - start >= 29000);
        Dialog fail = ShadowDialog.getLatestDialog();
        // The device is started again before btnConfirm is pressed. Afterwards a new dialog, one
        // with a btnComplete view, must replace the fail dialog.
        device = TestDevice.start(null);
        fail.findViewById(R.id.btnConfirm).performClick();
        TestDevice.waitFor("the success dialog", 5000, () -> ShadowDialog.getLatestDialog() != fail);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnComplete) != null);
    }
}
