/*
 * Drives the local album through Robolectric by seeding JPEG files with chosen modification days
 * into MyApplication.localAlbumPath, then checking LocalAlbumListActivity's day-grouped list,
 * select-and-delete, the photo and video viewers, and that a reload reaches the adapter only on
 * the main thread. put writes a file, and launchList builds the list activity and waits for the
 * expected row count. list forces a layout so view holders exist, and row, header and tap read or
 * click one adapter position. Row counts include one header per day, so three files over two days
 * give five rows.
 */
package com.privavio.xinl.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privavio.xinl.doorbell.activity.album.LocalAlbumListActivity;
import com.privavio.xinl.doorbell.activity.album.PhotoActivity;
import com.privavio.xinl.doorbell.activity.album.VideoActivity;
import com.privavio.xinl.doorbell.activity.main.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
    /**
     * Both use the yyyy/MM/dd form that put parses and the list's headers are compared against;
     * DAY2 is the later day, so it heads the list.
     */
    static final String DAY1 = "2024/05/01", DAY2 = "2024/05/02";

    /** A real JPEG of noise (several 4 KB chunks), last modified at noon that day. */
    static File put(File dir, String name, String day) throws Exception {
        File f = new File(dir, name);
        // The seeded Random gives the same pixels on every run: 128*128 ints, one ARGB value per
        // pixel, and noise keeps the JPEG from compressing to almost nothing.
        int[] noise = new Random(1).ints(128 * 128).toArray();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(noise, 128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Appending " 12" and parsing with "yyyy/MM/dd HH" gives noon of that day in the default
        // time zone; it runs after the stream has closed, so no later write can move the
        // timestamp.
        f.setLastModified(new SimpleDateFormat("yyyy/MM/dd HH").parse(day + " 12").getTime());
        return f;
    }

    static RecyclerView list(Activity a) {
        View root = a.getWindow().getDecorView();
        // A fixed 1080x1920 measure and layout makes the RecyclerView bind its view holders;
        // before layout findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return a.findViewById(R.id.recyclerView);
    }

    static View row(Activity a, int pos) {
        // Throws NullPointerException if pos is not laid out within the 1920-pixel window.
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    static String header(Activity a, int pos) {
        // Only header rows carry item_header_title, so pos must be a header position.
        return ((TextView) row(a, pos).findViewById(R.id.item_header_title)).getText().toString();
    }

    static void confirm() {
        // Clicks btnConfirm on the most recently shown dialog, so it must follow the click that
        // opened the confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
    }

    static Activity launchList(int rows) {
        Activity a = Robolectric.buildActivity(LocalAlbumListActivity.class).setup().get();
        // The list fills asynchronously; rows counts headers plus files, e.g. two days and three
        // files give 5.
        TestDevice.waitFor("the list", 5000, () -> list(a).getAdapter().getItemCount() == rows);
        return a;
    }

    static Intent tap(Activity a, int pos) {
        row(a, pos).performClick();
        // Takes and consumes the next started activity; null when the click started nothing, as in
        // select mode.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void localAlbumGroupsByDayNewestFirstAndOpensViewers() throws Exception {
        File dir = new File(MyApplication.localAlbumPath);
        put(dir, "100.jpg", DAY1);
        put(dir, "200.mp4", DAY2);
        put(dir, "300.jpg", DAY2);
        // Newest day first: DAY2's header at 0 with its two files at 1 and 2, then DAY1's header
        // at 3 and 100.jpg at 4.
        Activity a = launchList(5);
        assertEquals(DAY2, header(a, 0));
        assertEquals(DAY1, header(a, 3));
        // Indexed by adapter position, with null at the header rows; within DAY2 the expected
        // order puts 300.jpg before 200.mp4.
        String[] names = {null, "300.jpg", "200.mp4", null, "100.jpg"};
        for (int pos : new int[]{1, 2, 4}) {
            Intent i = tap(a, pos);
            // Only position 2, the .mp4, should open VideoActivity; the JPEG rows open
            // PhotoActivity, each with name and full path extras.
            assertEquals((pos == 2 ? VideoActivity.class : PhotoActivity.class).getName(), i.getComponent().getClassName());
            assertEquals(names[pos], i.getStringExtra("name"));
            assertEquals(new File(dir, names[pos]).getPath(), i.getStringExtra("path"));
        }
    }

    @Test // select mode, none selected, delete selected, empty view
    public void selectModeDeletesOnlySelectedFiles() throws Exception {
        File dir = new File(MyApplication.localAlbumPath);
        // Rows become DAY2's header, 3.mp4, DAY1's header, then the two JPEGs.
        File one = put(dir, "1.jpg", DAY1), two = put(dir, "2.jpg", DAY1), three = put(dir, "3.mp4", DAY2);
        Activity a = launchList(5);
        // ivTitleRight enters select mode; pressing delete with nothing selected only shows a
        // toast.
        a.findViewById(R.id.ivTitleRight).performClick();
        a.findViewById(R.id.tvDelete).performClick();
        assertEquals(a.getString(R.string.pleaseSelectTheFileToDelete), ShadowToast.getTextOfLatestToast());
        // In select mode a tap selects the row instead of opening it, so no activity starts; this
        // selects 3.mp4.
        assertNull(tap(a, 1));
        // Selects row 4, which the assertions below show is 1.jpg, leaving 2.jpg at row 3
        // untouched.
        row(a, 4).performClick();
        a.findViewById(R.id.tvDelete).performClick();
        confirm();
        assertFalse(one.exists() || three.exists());
        assertTrue(two.exists());
        // After the deletion only DAY1's header and 2.jpg remain, which makes 2 rows.
        TestDevice.waitFor("the reload", 5000, () -> list(a).getAdapter().getItemCount() == 2);
        assertEquals(DAY1, header(a, 0));
        // Enters select mode again and deletes the last file, 2.jpg at row 1.
        a.findViewById(R.id.ivTitleRight).performClick();
        row(a, 1).performClick();
        a.findViewById(R.id.tvDelete).performClick();
        confirm();
        // With no files left, the empty image shows and the list is hidden.
        TestDevice.waitFor("the empty view", 5000, () -> a.findViewById(R.id.ivEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void photoViewerShowsAndDeletesThePhoto() throws Exception {
        File photo = put(new File(MyApplication.localAlbumPath), "5.jpg", DAY1);
        // One file gives a header and one row.
        Activity a = launchList(2);
        Intent open = tap(a, 1);
        // The viewer is built from the intent the list started, so it gets exactly the extras the
        // list put.
        Activity p = Robolectric.buildActivity(PhotoActivity.class, open).setup().get();
        ImageView iv = p.findViewById(R.id.ivPhoto);
        // The image loads asynchronously, hence the longer 10 s wait.
        TestDevice.waitFor("the photo", 10000, () -> iv.getDrawable() != null);
        assertEquals("5.jpg", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        p.findViewById(R.id.ivTitleRight).performClick();
        confirm();
        assertFalse(photo.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());
        // Robolectric does not deliver activity results by itself; handing RESULT_OK to the list
        // makes it reload, and with no files left the empty view shows.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        TestDevice.waitFor("the reload", 5000, () -> a.findViewById(R.id.ivEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void videoPlaysPausesSeeksTurnsAndDeletes() throws Exception {
        File video = put(new File(MyApplication.localAlbumPath), "9.mp4", DAY1);
        // Registers a 65000 ms duration with no preparation delay for this path, so
        // ShadowMediaPlayer can prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Carries the same path and name extras the list would put, so the viewer opens without
        // the list.
        Intent open = new Intent().putExtra("path", video.getPath()).putExtra("name", "9.mp4");
        Activity v = Robolectric.buildActivity(VideoActivity.class, open).setup().get();
        // Advances the main looper 500 ms so the player's posted preparation work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView total = v.findViewById(R.id.tvTotalTime), current = v.findViewById(R.id.tvCurrentTime);
        // 65000 ms is 65 s, shown in mm:ss as 01:05.
        TestDevice.waitFor("the player", 5000, () -> total.getText().toString().equals("01:05"));
        View surface = v.findViewById(R.id.surfaceView), play = v.findViewById(R.id.ivPlay);
        // Each tap on the surface toggles ivPlay: the first shows it, the second hides it.
        surface.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        surface.performClick();
        assertEquals(View.GONE, play.getVisibility());
        SeekBar seekBar = v.findViewById(R.id.seekBar);
        // Calls the listener as if the user had dragged to 42000 ms; the current-time label should
        // then read 00:42.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 42000, true);
        TestDevice.waitFor("the seek", 5000, () -> current.getText().toString().equals("00:42"));
        // The landscape button requests landscape and shows rlLandscape; its back button restores
        // portrait and hides it.
        v.findViewById(R.id.ivToLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, v.getRequestedOrientation());
        assertEquals(View.VISIBLE, v.findViewById(R.id.rlLandscape).getVisibility());
        v.findViewById(R.id.ivBackLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, v.getRequestedOrientation());
        assertEquals(View.GONE, v.findViewById(R.id.rlLandscape).getVisibility());
        // Deleting from the video viewer follows the same confirm flow as the photo viewer: the
        // file goes, RESULT_OK is set and the activity finishes.
        v.findViewById(R.id.ivTitleRight).performClick();
        confirm();
        assertFalse(video.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
        assertTrue(v.isFinishing());
    }

    @Test // a reload's new groups reach the adapter only on the main thread
    public void reloadChangesTheListOnlyOnTheMainThread() throws Exception {
        File dir = new File(MyApplication.localAlbumPath);
        put(dir, "1.jpg", DAY1);
        // One file on DAY1 gives 2 rows.
        Activity a = launchList(2);
        Intent open = tap(a, 1);
        // Added after the list has loaded, so only a reload can show it.
        put(dir, "2.jpg", DAY2);
        // The adapter is captured before the result so the same instance is checked throughout.
        RecyclerView.Adapter<?> adapter = list(a).getAdapter();
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, null);
        Thread.sleep(1000); // the reload thread is done; the main looper has not run
        // Still 2, because the reload's new groups are handed to the adapter by a main-thread task
        // that has not yet run.
        assertEquals(2, adapter.getItemCount());
        // Reaches 4 (two headers, two files) only after that main-thread update has run.
        TestDevice.waitFor("the reload", 5000, () -> adapter.getItemCount() == 4);
    }

    @Test
    public void backToPortraitBeforeTheVideoIsPrepared() {
        // No intent extras, so no path and no prepared player; the orientation toggle must still
        // return to portrait.
        Activity v = Robolectric.buildActivity(VideoActivity.class).setup().get();
        v.findViewById(R.id.ivToLandscape).performClick();
        v.findViewById(R.id.ivBackLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, v.getRequestedOrientation());
    }
}
