/*
 * Tests MainActivity against a DoorbellStandIn device started for each test. It covers live
 * picture and sound, photos and recordings saved to the local album, heartbeat loss mid-recording,
 * the no-device state, full screen, and back-to-exit with push setup. setUp clears stored state
 * before starting the device, and tearDown closes the P2PManager singleton's session before the
 * device. live() builds the activity and waits for SPS/PPS, click idles the main looper after each
 * click, and album lists saved files by suffix.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.AiPN.AiPNDataCenter;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;
import com.privavio.hnrtlive.HNRTView;
import com.privavio.xinl.doorbell.activity.main.MainActivity;
import com.privavio.xinl.doorbell.activity.main.MyApplication;
import com.push.PushCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private DoorbellStandIn device;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        device = TestDevice.start(null);
    }

    @After
    public void tearDown() throws Exception {
        // P2PManager is a singleton shared by all tests; closing it here keeps one test's session
        // out of the next.
        P2PManager.getInstance().close();
        device.close();
    }

    private HNRTView live() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HNRTView live = activity.findViewById(R.id.hnRTView);
        // The stream counts as ready once HNRTView has its SPS and PPS; waits up to 10 s.
        TestDevice.waitFor("the stream", 10000, () -> live.is_sps_pps_ready);
        return live;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Running what the click posted lets the assertions see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] album(String suffix) {
        // An empty suffix matches every file.
        return new File(MyApplication.localAlbumPath).listFiles((dir, name) -> name.endsWith(suffix));
    }

    @Test
    public void liveViewShowsTheStreamAndTakesAPhoto() {
        int[] audio = new int[1];
        // Adds up the bytes written to any AudioTrack; a one-element array lets the lambda change
        // it.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> audio[0] += data.length);
        // Saved before the activity is built, so MainActivity finds this device on start.
        TestDevice.saveDevice(TestDevice.DID);
        HNRTView live = live();
        assertTrue(device.isStreaming());
        // Type 1 shows the activity sent its video type to the device.
        assertEquals(1, device.getVideoType());
        Bitmap screen = Bitmap.createBitmap(live.getWidth(), live.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws the view until pixel (2,2) is Color.RED, i.e. a decoded frame has been drawn.
        TestDevice.waitFor("a picture", 5000, () -> {
            live.draw(new Canvas(screen));
            return screen.getPixel(2, 2) == Color.RED;
        });
        TestDevice.waitFor("audio", 5000, () -> audio[0] > 0);

        click(R.id.ivPhoto);
        File[] photos = album(".jpg");
        assertEquals(1, photos.length);
        // 13 digits followed by .jpg, the pattern used for the saved photo's name.
        assertTrue(photos[0].getName().matches("\\d{13}\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        // The photo has the stream's size, TestDevice.WIDTH by TestDevice.HEIGHT, not the view's.
        assertEquals(TestDevice.WIDTH, photo.getWidth());
        assertEquals(TestDevice.HEIGHT, photo.getHeight());
    }

    @Test
    public void recordingStopsOnlyAfterThreeSecondsAndLeavesAClip() {
        TestDevice.saveDevice(TestDevice.DID);
        HNRTView live = live();
        // The first click starts recording and shows the timer panel.
        click(R.id.ivRecord);
        assertTrue(live.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llRecordTime).getVisibility());
        TextView time = activity.findViewById(R.id.tvRecordTime);
        // After a second the timer reads 00:01.
        TestDevice.waitFor("the timer", 3000, () -> time.getText().toString().equals("00:01"));
        // Stopping before three seconds is refused with a toast, and recording continues.
        click(R.id.ivRecord);
        assertEquals(activity.getString(R.string.less_than_3_seconds), ShadowToast.getTextOfLatestToast());
        assertTrue(live.isRecording());

        // Advances the main looper's clock 3 s past the minimum, so the ivRecordH button then ends
        // the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.ivRecordH);
        assertFalse(live.isRecording());
        assertEquals(View.GONE, activity.findViewById(R.id.llRecordTime).getVisibility());
        File[] clips = album(".mp4");
        assertEquals(1, clips.length);
        // One non-empty clip named with 13 digits and .mp4.
        assertTrue(clips[0].getName().matches("\\d{13}\\.mp4") && clips[0].length() > 0);
    }

    @Test
    public void heartbeatLossStopsRecordingClosesTheSessionAndTellsTheUser() {
        TestDevice.saveDevice(TestDevice.DID);
        HNRTView live = live();
        click(R.id.ivRecord);
        // Waits for the clip file so the loss happens mid-recording.
        TestDevice.waitFor("the clip to start", 5000, () -> album(".mp4").length == 1);
        device.stop();
        // Heartbeat loss takes a while to detect (P2PManagerTest measures more than 7 s), hence
        // the 15 s wait.
        TestDevice.waitFor("the disconnected dialog", 15000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.deviceDisconnect),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The loss stops recording, resets the session handle to -1 and keeps the partial clip.
        assertFalse(live.isRecording());
        assertEquals(-1, P2PManager.getInstance().getHandleSession());
        assertEquals(1, album(".mp4").length);
    }

    @Test
    public void withoutADeviceOrSessionTheButtonsOnlyTellAndAnAddedDeviceIsSearchedOnResume() {
        // The controller is kept so the test can pause and resume later; with nothing saved, the
        // no-device panel appears.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestDevice.waitFor("the no-device panel", 5000,
                () -> activity.findViewById(R.id.llNoDevice).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llLive).getVisibility());
        // Each of these four buttons only toasts; resetting before each click makes the latest
        // toast that click's.
        for (int id : new int[]{R.id.ivPhoto, R.id.ivRecord, R.id.ivTitleRight, R.id.ivSDCardAlbum}) {
            ShadowToast.reset();
            click(id);
            assertEquals(activity.getString(R.string.please_connect_the_device), ShadowToast.getTextOfLatestToast());
        }
        // The clicks wrote no file of any kind.
        assertEquals(0, album("").length);

        // a device that does not answer: connect failure dialog
        TestDevice.saveDevice("OTHER-000002-XYZ");
        // ivRefresh searches for the saved device; this ID does not match the running device, so
        // the connect failure dialog appears.
        click(R.id.ivRefresh);
        TestDevice.waitFor("the connect failure dialog", 10000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(activity.getString(R.string.connect_fail_tip), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());

        // the scanner stores a device and tells MainActivity, which searches on its next resume
        TestDevice.reset();
        // reset drops the failing ID, so only TestDevice.DID is saved.
        TestDevice.saveDevice(TestDevice.DID);
        activity.sendBroadcast(new Intent(MainActivity.ADD_DEVICE));
        shadowOf(Looper.getMainLooper()).idle();
        // The pause and resume make the activity search after the ADD_DEVICE broadcast; it then
        // opens a session and shows the live panel.
        controller.pause().resume();
        TestDevice.waitFor("the live view", 10000, () -> P2PManager.getInstance().getHandleSession() >= 0
                && activity.findViewById(R.id.llLive).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fullScreenAndBack() {
        TestDevice.saveDevice(TestDevice.DID);
        live();
        // Full screen requests landscape, shows the full-screen buttons, hides the title bar and
        // gives the video container height -1, MATCH_PARENT.
        click(R.id.ivFullScreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlFullscreenBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rlCommonTitle).getVisibility());
        assertEquals(-1, activity.findViewById(R.id.relativeLayout).getLayoutParams().height);
        // Exiting restores portrait, the bottom bar and a positive fixed height.
        click(R.id.ivExitFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.findViewById(R.id.rlFullscreenBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBottom).getVisibility());
        assertTrue(activity.findViewById(R.id.relativeLayout).getLayoutParams().height > 0);
    }

    @Test
    public void backTwiceExitsAndPushIsSetUp() {
        // The manufacturer is set before the activity is built, so push setup during creation
        // already sees it.
        ShadowBuild.setManufacturer("Xiaomi");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("MI", PushCenter.getInstance().mAGName);
        assertTrue(AiPNDataCenter.getInstance().mCheckNetworkAndSdkCbk != null);

        // The first back press only toasts; a second one right after it finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_again_to_exit_the_program), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
