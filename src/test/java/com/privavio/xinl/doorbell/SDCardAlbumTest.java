package com.privavio.xinl.doorbell;

import static com.privavio.xinl.doorbell.AlbumTest.DAY1;
import static com.privavio.xinl.doorbell.AlbumTest.DAY2;
import static com.privavio.xinl.doorbell.AlbumTest.header;
import static com.privavio.xinl.doorbell.AlbumTest.list;
import static com.privavio.xinl.doorbell.AlbumTest.row;
import static com.privavio.xinl.doorbell.AlbumTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.p2p.manager.P2PManager;
import com.p2p.pppp_api.DoorbellStandIn;
import com.privavio.xinl.doorbell.activity.album.PhotoActivity;
import com.privavio.xinl.doorbell.activity.album.SDCardAlbumListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDCardAlbumTest {
    private DoorbellStandIn device;
    private File card, local;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        // Lives in the app's cache dir, so the whole fixture comes from the Robolectric
        // application.
        card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sd");
        card.mkdirs();
        AlbumTest.put(card, "20240501103000.jpg", DAY1);
        AlbumTest.put(card, "20240502090000.MOV", DAY2);
        device = TestDevice.start(card);
        P2PManager.getInstance().connect(TestDevice.DID);
        P2PManager.getInstance().threadStart(true);
        local = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("SDCard"), "20240501103000.jpg");
        a = Robolectric.buildActivity(SDCardAlbumListActivity.class).setup().get();
        // Four items are two day headers, each followed by its file: header 0 is DAY2, row 1 the
        // video, header 2 is DAY1 and row 3 the picture, newest day first.
        TestDevice.waitFor("the card's list", 5000, () -> list(a).getAdapter().getItemCount() == 4);
    }

    @After
    public void tearDown() throws Exception {
        P2PManager.getInstance().close();
        device.close();
    }

    /** -1 while none, the placeholder's id for a file only on the card, 0 for a loaded picture. */
    private int thumbnail() {
        // Row 3 is the picture, the only file the tests download.
        Drawable d = ((ImageView) row(a, 3).findViewById(R.id.ivContent)).getDrawable();
        return d == null ? -1 : shadowOf(d).getCreatedFromResId();
    }

    @Test // list by day, download, open, select-mode delete of the local copy
    public void downloadsOpensAndDeletesLocalCopy() throws Exception {
        assertEquals(DAY2, header(a, 0));
        assertEquals(DAY1, header(a, 2));
        // Tapping a file that is only on the card starts a download instead of opening it.
        row(a, 3).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Downloading: 0%", ((TextView) progress.findViewById(R.id.tvProgress)).getText().toString());
        // Both conditions are needed: the dialog closes when the transfer ends, and the row's
        // thumbnail turns into a loaded picture (0) only once the local file exists.
        TestDevice.waitFor("the download", 10000, () -> !progress.isShowing() && thumbnail() == 0);
        assertArrayEquals(Files.readAllBytes(new File(card, local.getName()).toPath()), Files.readAllBytes(local.toPath()));
        // Once a local copy exists, the same tap opens PhotoActivity on that path.
        Intent open = tap(a, 3);
        assertEquals(PhotoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(local.getPath(), open.getStringExtra("path"));
        // Title-right enters select mode; rows 1 and 3 select both files before deleting.
        a.findViewById(R.id.ivTitleRight).performClick();
        row(a, 1).performClick();
        row(a, 3).performClick();
        a.findViewById(R.id.tvDelete).performClick();
        AlbumTest.confirm();
        assertFalse(local.exists());
        // Deleting removes only the local copy: the card still has both files.
        assertEquals(2, card.list().length);
        // After the reload the picture is again card-only, so the row shows the download
        // placeholder.
        TestDevice.waitFor("the reload", 5000, () -> thumbnail() == R.drawable.download_shape);
        // the row's picture load was cleared when it was rebound
        assertNull(new DrawableImageViewTarget(row(a, 3).findViewById(R.id.ivContent)).getRequest());
    }

    @Test // Cancel stops the download and removes the partial file
    public void cancelRemovesThePartialFile() {
        // With a 5-second pause after each 4096-byte chunk, the first chunk lands and the transfer
        // stalls long enough to cancel it.
        device.chunkDelayMs = 5000;
        row(a, 3).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        TestDevice.waitFor("the first chunk", 5000, local::exists);
        // Holds only while the picture is larger than one chunk.
        assertTrue(local.length() < new File(card, local.getName()).length());
        progress.findViewById(R.id.btnCancel).performClick();
        assertFalse(progress.isShowing());
        // The removal is polled, so it may happen after the dialog has closed.
        TestDevice.waitFor("the partial file removed", 3000, () -> !local.exists());
    }

    /** The listener the screen gave P2PManager for list replies. */
    private static P2PManager.OnSDCardListDataListener listener() throws Exception {
        // Reads the private field by reflection because the test needs the exact listener the
        // screen registered.
        Field f = P2PManager.class.getDeclaredField("onSDCardListDataListener");
        f.setAccessible(true);
        return (P2PManager.OnSDCardListDataListener) f.get(P2PManager.getInstance());
    }

    /** A list reply as the command thread hands it over: 0x51, the JSON, 0x15. */
    private static byte[] reply(String json) {
        return ("Q" + json + "\u0015").getBytes();
    }

    @Test // a reply read on the command thread reaches the adapter only on the main thread
    public void listReplyChangesTheListOnlyOnTheMainThread() throws Exception {
        P2PManager.OnSDCardListDataListener l = listener();
        // Delivered from a plain thread, as the command thread would.
        Thread t = new Thread(() -> l.onSDCardListData(reply("{\"statusCode\":\"success\",\"fileList\":[\"20240503080000.jpg\"]}")));
        t.start();
        t.join();
        // Still four after join: the update is queued for the main looper, which has not run yet.
        assertEquals(4, list(a).getAdapter().getItemCount());
        // One file gives one header plus one row.
        TestDevice.waitFor("the new list", 5000, () -> list(a).getAdapter().getItemCount() == 2);
    }

    @Test // a truncated reply leaves the list as it was
    public void truncatedListReplyIsDropped() throws Exception {
        listener().onSDCardListData(reply("{\"statusCode\":\"succ"));
        // waitFor returns on its first check when the count is still 4, so this shows that the
        // reply, once the looper has idled, neither threw nor changed the list.
        TestDevice.waitFor("the list", 1000, () -> list(a).getAdapter().getItemCount() == 4);
    }
}
