/*
 * Plays one local video file, passed in the "path" extra, on a SurfaceView through a MediaPlayer,
 * and shows a Glide thumbnail of the file until the first frame renders. onCreate reads the extras
 * and builds the two surface layouts. onResume posts creation of the player, and the prepared
 * callback starts playback and sizes both seek bars. A Timer task then polls the position every
 * 200 ms and hands it to the main-thread handler, which moves the portrait and landscape seek bars
 * and time labels together. Taps switch between playing and paused, or between portrait and
 * landscape layouts. The delete dialog removes the file and finishes with RESULT_OK, and onDestroy
 * tears down the timer, the pending handler work and the player.
 */
package com.privavio.xinl.doorbell.activity.album

import android.app.Activity
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.utils.CommonUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask

class VideoActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "CC_VideoActivity"
    }

    /**
     * Read from the intent in initParam. It is used as the player's data source and the thumbnail
     * source, and while it is null the delete dialog does not open.
     */
    private var path: String? = null
    private lateinit var surfaceHolder: SurfaceHolder
    /**
     * Stays null until the delayed creation in onResume runs, and becomes null again after
     * deletion or onDestroy. Every click handler returns early while it is null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * One Timer serves the whole screen. Each start of playback schedules a new task on it, and a
     * task cancels only itself once the player stops playing.
     */
    private lateinit var timeTimer: Timer
    /**
     * Duration in ms, copied in the prepared callback. The completion listener uses it to pin the
     * bars to the end, because the last 200 ms tick can land short of the end before the task
     * stops.
     */
    private var progressMax = 0
    private var deleteFileDialog: AlertDialog? = null
    /**
     * Read only in landscape, where each surface tap flips it to hide or show the landscape
     * controls and bottom mask.
     */
    private var isShowMenu = true
    private lateinit var portraitParams: RelativeLayout.LayoutParams
    private lateinit var landscapeParams: RelativeLayout.LayoutParams
    /**
     * Decides what a tap on the surface does: toggle the overlay in landscape, or toggle playback
     * in portrait.
     */
    private var isLandscape = false
    /**
     * Created on the main thread, so its messages and posted blocks run there. Timer ticks send
     * the position in ms in arg1, because views cannot be touched from the timer thread.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Log.d(TAG, "handleMessage: ${msg.arg1}")
            // Both bars use the duration in ms as max, so a position such as 4200 maps directly to
            // progress 4200.
            findViewById<SeekBar>(R.id.seekBar).progress = msg.arg1
            findViewById<SeekBar>(R.id.seekBarLandScape).progress = msg.arg1
            findViewById<TextView>(R.id.tvCurrentTime).text = CommonUtils.timeCycle(msg.arg1)
            findViewById<TextView>(R.id.tvCurrentTimeLandscape).text =
                CommonUtils.timeCycle(msg.arg1)
        }
    }

    /**
     * initParam must run before the first onResume, because the delayed player creation reads path
     * and the prepared callback uses the timer and layout params set there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        initView()
        initParam()
        initOnClick()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
    }

    /**
     * A player is created only when none exists, so returning to this screen keeps the current
     * one. Creation is posted 500 ms later on the handler and checks again when it runs, since a
     * quick pause and resume posts twice; onDestroy removes it if still pending.
     */
    override fun onResume() {
        super.onResume()
        if (mediaPlayer == null) {
            handler.postDelayed({
                if (mediaPlayer == null) initMediaPlay()
            }, 500)
        }

    }

    /**
     * Builds the player, attaches it to the surface and sets the file path, then prepares
     * asynchronously. From there on, the listeners drive the UI.
     */
    private fun initMediaPlay() {
        surfaceHolder = findViewById<SurfaceView>(R.id.surfaceView).holder
        //获取MediaPlay实例
        mediaPlayer = MediaPlayer()
        //设置用来显示媒体的容器
        mediaPlayer?.setDisplay(surfaceHolder)
        //设置要播放的视频的路径
        mediaPlayer?.setDataSource(path)
        // When the first frame renders, the centre play icon and the thumbnail are hidden.
        // Returning false reports the info as not handled.
        mediaPlayer?.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                    findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
                    findViewById<ImageView>(R.id.img).visibility = View.GONE
                }

            }
            false
        }

        // prepareAsync（）异步准备，在准备完成之前调用，不能调用start，所以在**OnPrepared监听事件里面进行，为了防止等待，也可以再设置一个准备完成的监听器
        mediaPlayer?.prepareAsync()
        // 准备完成监听,为了防止等待使用
        mediaPlayer?.setOnPreparedListener {
            // The UI work is posted to the handler. portraitParams is rebuilt with the surface
            // height measured here, and toPortrait reads it; until then it holds the layout's own
            // parameters.
            mediaPlayer?.let {
                // start() runs before the timer is scheduled, so the first tick, which runs
                // immediately, sees isPlaying true; otherwise the task would cancel itself on its
                // first run.
                it.start()
                handler.post {
                    progressMax = it.duration
                    findViewById<SeekBar>(R.id.seekBar).max = it.duration
                    findViewById<SeekBar>(R.id.seekBarLandScape).max = it.duration
                    findViewById<TextView>(R.id.tvTotalTime).text =
                        CommonUtils.timeCycle(it.duration)
                    findViewById<TextView>(R.id.tvTotalTimeLandscape).text =
                        CommonUtils.timeCycle(it.duration)
                    // The surface has been laid out by now, so its measured height is the portrait
                    // height to restore after landscape.
                    val height = findViewById<SurfaceView>(R.id.surfaceView).height
                    portraitParams =
                        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
                            .apply {
                                addRule(RelativeLayout.CENTER_IN_PARENT)
                            }

                }
                startTimeTimer()
            }

        }
        // 播放完成监听
        mediaPlayer?.setOnCompletionListener {
            // Playback has ended and the polling task has stopped, so the position labels and bars
            // are set to the full duration.
            Log.d(TAG, "initMediaPlay: $progressMax")
            findViewById<SeekBar>(R.id.seekBar).progress = progressMax
            findViewById<SeekBar>(R.id.seekBarLandScape).progress = progressMax
            findViewById<TextView>(R.id.tvCurrentTime).text = CommonUtils.timeCycle(progressMax)
            findViewById<TextView>(R.id.tvCurrentTimeLandscape).text =
                CommonUtils.timeCycle(progressMax)
        }
    }

    /**
     * Schedules a task with no initial delay and a 200 ms period. Each tick sends currentPosition
     * to the handler. When the player is null or not playing, the task cancels itself, so every
     * resume of playback must call this again.
     */
    private fun startTimeTimer() {
        timeTimer.schedule(object : TimerTask() {
            override fun run() {
                if ((mediaPlayer != null) && (mediaPlayer!!.isPlaying)) {
                    Log.d(TAG, "initTimeThread: ${Thread.currentThread().name}")
                    Log.d(
                        TAG,
                        "mediaPlayer!!.currentPosition: ${mediaPlayer!!.currentPosition}    mediaPlayer!!.duration: ${mediaPlayer!!.duration}"
                    )
                    // obtainMessage takes a pooled Message already targeted at this handler, and
                    // arg1 carries the position in ms.
                    val message = handler.obtainMessage()
                    message.arg1 = mediaPlayer!!.currentPosition
                    handler.sendMessage(message)
                } else {
                    cancel()
                }
            }
        }, 0, 200)
    }

    private fun initParam() {
        path = intent.getStringExtra("path")
        if (!path.isNullOrEmpty()) {
            // Loads a thumbnail of the video file into img, which the info listener hides at the
            // first rendered frame.
            Glide.with(this).load(path).into(findViewById(R.id.img))
        }
        // The optional name extra titles both the portrait bar and the landscape overlay.
        val name = intent.getStringExtra("name")
        if (!name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvTitle).text = name
            findViewById<TextView>(R.id.tvVideoNameLandscape).text = name
        }
        // landscapeParams fills the parent. portraitParams starts as the surface's layout
        // parameters, so going back to portrait works before the video is prepared.
        timeTimer = Timer()
        landscapeParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        portraitParams =
            findViewById<SurfaceView>(R.id.surfaceView).layoutParams as RelativeLayout.LayoutParams
    }

    private fun initOnClick() {
        findViewById<ImageView>(R.id.ivTitleRight).setOnClickListener {
            showDeleteDialog()
        }
        findViewById<ImageView>(R.id.ivToLandscape).setOnClickListener {
            toLandscape()
        }
        // Only user drags seek. The handler's own progress updates arrive with fromUser false, so
        // they do not feed back into seekTo.
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && (mediaPlayer != null)) {
                    mediaPlayer?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // Same as the portrait bar. The handler keeps both bars in step, so either one can be
        // dragged.
        findViewById<SeekBar>(R.id.seekBarLandScape).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser && (mediaPlayer != null)) {
                    mediaPlayer?.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        // Toggles playback from the landscape overlay and swaps the icon to match. Resuming
        // reschedules polling, because the earlier task cancelled itself while paused.
        findViewById<ImageView>(R.id.ivPlayLandscape).setOnClickListener {
            if (mediaPlayer == null) return@setOnClickListener
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.pause()
                findViewById<ImageView>(R.id.ivPlayLandscape).setImageResource(R.drawable.btn_continue)
            } else {
                mediaPlayer!!.start()
                findViewById<ImageView>(R.id.ivPlayLandscape).setImageResource(R.drawable.btn_pause)
                startTimeTimer()
            }
        }
        // Does nothing until the player exists. In landscape a tap shows or hides the overlay; in
        // portrait it pauses or resumes and shows the centre play icon only while paused.
        findViewById<SurfaceView>(R.id.surfaceView).setOnClickListener {
            if (mediaPlayer == null) return@setOnClickListener
            if (isLandscape) {
                if (isShowMenu) {
                    isShowMenu = false
                    findViewById<RelativeLayout>(R.id.rlLandscape).visibility = View.GONE
                    findViewById<ImageView>(R.id.ivBottomMask).visibility = View.GONE
                } else {
                    isShowMenu = true
                    findViewById<RelativeLayout>(R.id.rlLandscape).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.ivBottomMask).visibility = View.VISIBLE
                }
            } else {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
                } else {
                    mediaPlayer!!.start()
                    findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
                    startTimeTimer()
                }
            }
        }
        // The landscape back button returns to portrait rather than leaving the screen.
        findViewById<ImageView>(R.id.ivBackLandscape).setOnClickListener {
            toPortrait()
        }
        // Leaving the screen goes through onDestroy, which releases the player.
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener { finish() }
    }

    /**
     * The dialog is built once and reused. Its button listeners reach it through the field, which
     * is assigned before it can ever be shown.
     */
    private fun showDeleteDialog() {
        if (path == null) return
        if (deleteFileDialog == null) {
            val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_file, null)
            contentView.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                deleteFileDialog!!.dismiss()
            }
            contentView.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                // Once the file is deleted, the timer is cancelled so no tick reads the player, the
                // player is stopped and released, and the dialog is closed. If the file is missing
                // or deletion fails, nothing happens: playback goes on and the dialog stays open.
                val file = File(path!!)

                // delete() is only attempted when the file exists, and the two checks
                // short-circuit in that order.
                if (file.exists() && file.delete()) {
                    timeTimer.cancel()
                    mediaPlayer?.let {
                        it.stop()
                        it.release()
                    }
                    mediaPlayer = null
                    deleteFileDialog!!.dismiss()
                    Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show()
                    // RESULT_OK tells the caller that the file is gone.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

            }
            // Cancelable, so back or a tap outside closes it without deleting anything.
            deleteFileDialog =
                AlertDialog.Builder(this).setView(contentView).setCancelable(true).create()
        }
        deleteFileDialog!!.show()
        // The window size is applied after show(), on each opening of the dialog.
        setDialogParams(deleteFileDialog!!)
    }

    /**
     * A transparent window background lets the inflated layout draw its own shape inside a fixed
     * 340 × 360 dp window.
     */
    private fun setDialogParams(alertDialog: AlertDialog) {
        val window: Window = alertDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val params = window.attributes
        params.width = dip2px(340F)
        params.height = dip2px(360F)
        window.attributes = params
    }

    /**
     * Converts dp to px, rounding to the nearest pixel: 360 dp at density 1.33 gives 478.8 + 0.5 =
     * 479.3, which truncates to 479.
     */
    private fun dip2px(dpValue: Float): Int = (dpValue * resources.displayMetrics.density + 0.5F).toInt()

    /**
     * Forces landscape and stretches the surface to fill the parent. It shows the landscape
     * overlay with an icon matching the current play state, hides the title bar and the centre
     * icon, and goes fullscreen.
     */
    private fun toLandscape() {
        isLandscape = true
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        findViewById<SurfaceView>(R.id.surfaceView).apply {
            layoutParams = landscapeParams
        }
        findViewById<ImageView>(R.id.ivToLandscape).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLandscape).visibility = View.VISIBLE
        if (mediaPlayer?.isPlaying == true) {
            findViewById<ImageView>(R.id.ivPlayLandscape).setImageResource(R.drawable.btn_pause)
        } else {
            findViewById<ImageView>(R.id.ivPlayLandscape).setImageResource(R.drawable.btn_continue)
        }
        findViewById<RelativeLayout>(R.id.rlMask).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlCommonTitle).visibility = View.GONE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Restores portraitParams: the height measured at prepare time, or the layout's own params if
     * the video has not been prepared yet. The centre play icon is shown only while paused.
     */
    private fun toPortrait() {
        isLandscape = false
        findViewById<SurfaceView>(R.id.surfaceView).apply {
            layoutParams = portraitParams
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViewById<ImageView>(R.id.ivToLandscape).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlLandscape).visibility = View.GONE
        if (mediaPlayer?.isPlaying == true) {
            findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        }
        findViewById<RelativeLayout>(R.id.rlMask).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlCommonTitle).visibility = View.VISIBLE
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * The timer is cancelled before the player is released, so no tick queries a released player.
     * Clearing the handler also drops a still-pending delayed creation, which would otherwise
     * build a new player after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        timeTimer.cancel()
        handler.removeCallbacksAndMessages(null)
        mediaPlayer?.let {
            it.stop()
            it.release()
        }
        mediaPlayer = null
    }
}
