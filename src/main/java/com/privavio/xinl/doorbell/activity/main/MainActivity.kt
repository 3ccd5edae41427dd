/*
 * Shows live video from the first stored device, connecting over a P2P session on a worker thread
 * and offering record, photo, album, settings and full-screen controls. onCreate sets up views and
 * listeners, opens the database and initialises P2P, then starts the device search, registers the
 * add-device receiver and sets up push. The P2P session handle gates most controls: a negative
 * handle means no connection, and those buttons show a toast instead. Recording uses a one-second
 * clock timer and a three-second guard flag, and stopRecord forces a stop by raising that flag
 * first. An add-device broadcast sets a flag that onResume turns into a new search; destroying the
 * screen tears down playback and P2P and ends the process.
 */
package com.privavio.xinl.doorbell.activity.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.AiPN.AiPNDataCenter
import com.airbnb.lottie.LottieAnimationView
import com.privavio.hnrtlive.HNRTView
import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.activity.add.AddDeviceTipActivity
import com.privavio.xinl.doorbell.activity.album.LocalAlbumListActivity
import com.privavio.xinl.doorbell.activity.album.SDCardAlbumListActivity
import com.privavio.xinl.doorbell.activity.setting.SettingActivity
import com.privavio.xinl.doorbell.utils.CommonUtils
import com.p2p.dao.DaoManager
import com.p2p.dao.DaoUtilsStore
import com.p2p.manager.LocalDevice
import com.p2p.manager.P2PManager
import com.p2p.manager.P2PUtils
import com.push.PushCenter

import java.util.Timer
import java.util.TimerTask

import mykj.stg.aipn.lgUtil.LogUtil

class MainActivity : AppCompatActivity() {

    /**
     * Seconds elapsed in the current clip. It is raised once per clock tick on the main thread and
     * reset to 0 by showRecordingUI and hideRecordingUI.
     */
    private var recordTimeCount = 0
    /**
     * Timer that drives the recording clock; timerCountTask replaces it for each new clip.
     */
    private var mRecordTimeTask: Timer? = null
    private lateinit var daoManager: DaoManager
    /**
     * First device from the database list, or null when the list is empty. Its deviceID is what
     * connect and SettingActivity receive.
     */
    private var localDevice: LocalDevice? = null
    /**
     * Copies of the video container's layout params, taken by initParam on each entry to full
     * screen; quitFullScreen restores this one.
     */
    private lateinit var verticalParam: LinearLayout.LayoutParams
    private lateinit var horizontalParam: LinearLayout.LayoutParams
    /**
     * Time in ms of the last back press that showed the exit toast. At 0 the first press always
     * shows the toast, since the current time minus 0 is far above 2000.
     */
    private var exitTimeOut: Long = 0
    /**
     * Carries the three-second record guard and the work posted back from the clock timer and the
     * heartbeat listener.
     */
    private val handler = Handler()
    /**
     * False for the first 3 s of a clip; a user stop is accepted only once it is true.
     */
    private var isRecordingDelay = false
    private val recordingDelayRunnable = Runnable { isRecordingDelay = true }
    /**
     * Busy flag that lets only one search thread run. findLocalDevice clears it on entry, and the
     * thread sets it back on each of its exits.
     */
    private var isCanRefresh = true
    /**
     * Set by MyBroadcastReceiver and used up once by the next onResume.
     */
    private var isAddDeviceSuccess = false
    private val myBroadcastReceiver = MyBroadcastReceiver()

    companion object {
        private const val TAG = "CC_MainActivity"
        // Action matched by MyBroadcastReceiver; a broadcast with it marks the device list for a
        // reload on the next resume.
        const val ADD_DEVICE: String = "com.ihn.add.device"
    }

    /**
     * Views and click listeners are set up before the search, because the search thread updates
     * those views. The DAO is initialised before findLocalDevice, because that thread queries the
     * database.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_main)
        initView()
        initOnClick()
        initDao()
        // Must run before findLocalDevice, which calls connect; it is undone by deInitP2P in
        // onDestroy.
        P2PUtils.initP2P()
        findLocalDevice()
        registerBroadcast()
        initPush()
    }

    /**
     * Clears the view's is_sps_pps_ready flag on every resume. If an add-device broadcast arrived
     * while the screen was away, it then runs the search once.
     */
    override fun onResume() {
        super.onResume()
        val hnRTView = findViewById<HNRTView>(R.id.hnRTView)
        hnRTView.is_sps_pps_ready = false
        if (isAddDeviceSuccess) {
            // The flag is cleared before the search, so one broadcast gives at most one reload;
            // the search itself still does nothing while a session is open.
            isAddDeviceSuccess = false
            findLocalDevice()
        }
    }

    /**
     * Picks the push channel name from Build.MANUFACTURER. Matching is exact and case-sensitive,
     * so a manufacturer string that differs only in case from a listed one gets the default name.
     */
    private fun initPush() {
        var name = when (Build.MANUFACTURER) {
            "OPPO" -> "OPPO"
            "vivo" -> "VIVO"
            "Xiaomi" -> "MI"
            "HUAWEI", "honor" -> "Huawei"
            else -> "DPS"
        }
        LogUtil.d("phone(" + Build.MANUFACTURER + "): $name")
        PushCenter.getInstance().mAGName = name
        // The check callback is installed before startCheckNet is called.
        AiPNDataCenter.getInstance().mCheckNetworkAndSdkCbk = object : AiPNDataCenter.checkNetworkAndSdkCbk {
            override fun onCheckStart(uid: Int) {
            }

            override fun onCheckResult(uid: Int, ret: Int) {
            }
        }
        AiPNDataCenter.getInstance().startCheckNet()
    }

    /**
     * Paired with unregisterReceiver in onDestroy.
     */
    private fun registerBroadcast() {
        var filter = IntentFilter()
        filter.addAction(ADD_DEVICE)
        registerReceiver(myBroadcastReceiver, filter)
    }

    /**
     * Runs only when no search is running and no session is open (handle below 0). It shows the
     * loading animation, then a worker thread loads the device list and connects to its first
     * entry. With two stored devices, only list[0] is connected and the other is ignored.
     */
    private fun findLocalDevice() {
        if (isCanRefresh && P2PManager.getInstance().getHandleSession() < 0) {
            isCanRefresh = false
            findViewById<LottieAnimationView>(R.id.laLoading).visibility = View.VISIBLE
            findViewById<LottieAnimationView>(R.id.laLoading).playAnimation()
            Thread {
                // Blocking database read, kept off the main thread.
                val list = DaoUtilsStore.getInstance().localDeviceUtils.queryAll()
                if (list.isEmpty()) {
                    runOnUiThread {
                        findViewById<LinearLayout>(R.id.llNoDevice).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llLive).visibility = View.GONE
                    }
                    // On an empty list the busy flag is reopened and localDevice is cleared, so a
                    // later refresh can search again.
                    isCanRefresh = true
                    localDevice = null
                    return@Thread
                }
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.llNoDevice).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llLive).visibility = View.VISIBLE
                }
                // Only index 0 is used; the list is known to be non-empty here.
                localDevice = list[0]

                // A return of 0 or more counts as a connected session; anything negative takes the
                // failure dialog below.
                val connect = P2PManager.getInstance().connect(localDevice!!.deviceID)
                if (connect >= 0) {
                    // On heartbeat loss, any recording is stopped and the session closed before
                    // the user is told. The recording stop and the dialog go through handler,
                    // which was created with the activity and so posts to the main thread,
                    // because this listener fires on the heartbeat timer's thread.
                    P2PManager.getInstance().setOnHeartBreakListener {
                        handler.post { stopRecord() }
                        P2PManager.getInstance().close()
                        handler.post {
                            AlertDialog.Builder(this).setTitle(R.string.tip)
                                .setMessage(R.string.deviceDisconnect)
                                .setPositiveButton(R.string.confirm, null)
                                .setCancelable(false).show()
                        }
                    }
                    // Receive threads and playback start only after a successful connect, and
                    // after the heartbeat listener is installed, so a loss during startup still
                    // reaches it.
                    P2PManager.getInstance().threadStart(true)
                    findViewById<HNRTView>(R.id.hnRTView).startToPlay()
                }
                // The loading animation is hidden on both the success path and the failure path;
                // the failure dialog shows only when connect was negative.
                runOnUiThread {
                    findViewById<LottieAnimationView>(R.id.laLoading).visibility = View.GONE
                    findViewById<LottieAnimationView>(R.id.laLoading).cancelAnimation()
                    if (connect < 0) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.connect_fail_tip)
                            .setPositiveButton(R.string.confirm, null)
                            .show()
                    }
                }
                // Reopened after the UI work is queued, so a new refresh may start.
                isCanRefresh = true
            }.start()
        }

    }

    /**
     * Runs on each entry to full screen, so both copies reflect the container's params at that
     * moment. The landscape copy differs only in its height.
     */
    private fun initParam() {
        verticalParam = LinearLayout.LayoutParams(findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams)
        Log.d(TAG, "initParam: " + verticalParam.height)
        horizontalParam = LinearLayout.LayoutParams(findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams)
        // The video area fills the height in landscape.
        horizontalParam.height = LinearLayout.LayoutParams.MATCH_PARENT
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_add)
        findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.home_btn_more)
        findViewById<ImageView>(R.id.ivTitleRightSecond).setImageResource(R.drawable.nav_contact_us)

    }

    /**
     * Initialises the DAO singleton with the application context; this must happen before any
     * DaoUtilsStore query.
     */
    private fun initDao() {
        daoManager = DaoManager.getInstance()
        daoManager.init(application)
    }

    /**
     * Every device-dependent button first checks for a negative session handle and shows a toast
     * instead. The paired ivRecordH and ivRecord, and ivPhotoH and ivPhoto, run the same gate and
     * the same action.
     */
    private fun initOnClick() {
        findViewById<ImageView>(R.id.ivTitleRightSecond).setOnClickListener {
            startActivity(Intent(this, FeedbackActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivSDCardAlbum).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            startActivity(Intent(this, SDCardAlbumListActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivRecordH).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            recording()
        }
        findViewById<ImageView>(R.id.ivRecord).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            recording()
        }
        findViewById<ImageView>(R.id.ivPhotoH).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            takePhoto()
        }
        findViewById<ImageView>(R.id.ivPhoto).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            takePhoto()
        }
        findViewById<ImageView>(R.id.ivRefresh).setOnClickListener {
            findLocalDevice()
        }
        findViewById<ImageView>(R.id.ivExitFullscreen).setOnClickListener {
            quitFullScreen()
        }
        findViewById<ImageView>(R.id.ivFullScreen).setOnClickListener {
            showFullScreenView()
        }
        // An active clip is stopped before another screen opens; the same holds for the add-device
        // and settings buttons.
        findViewById<ImageView>(R.id.ivLocalAlbum).setOnClickListener {
            stopRecord()
            startActivity(Intent(this, LocalAlbumListActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            stopRecord()
            startActivity(Intent(this, AddDeviceTipActivity::class.java))
        }
        // Settings is opened through launcherActivity, so a RESULT_OK on return triggers a new
        // device search.
        findViewById<ImageView>(R.id.ivTitleRight).setOnClickListener {
            if (P2PManager.getInstance().getHandleSession() < 0) {
                Toast.makeText(this, R.string.please_connect_the_device, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            stopRecord()
            val intent = Intent(this, SettingActivity::class.java)
            // The deviceID extra is added only when a device has been loaded.
            if (localDevice != null) intent.putExtra("deviceID", localDevice!!.deviceID)
            launcherActivity.launch(intent)
        }

        // These touch listeners only swap between the pressed and normal images. Returning true
        // consumes every event, so no click listener on these views would fire.
        findViewById<ImageView>(R.id.ivHangUp).setOnTouchListener { _, event ->
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ImageView>(R.id.ivHangUp).setImageResource(R.drawable.home_btn_cancel_press)
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.ivHangUp).setImageResource(R.drawable.home_btn_cancel)
                }
            }

            return@setOnTouchListener true
        }
        findViewById<ImageView>(R.id.ivUnLock).setOnTouchListener { _, event ->
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ImageView>(R.id.ivUnLock).setImageResource(R.drawable.home_btn_unlock_press)
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.ivUnLock).setImageResource(R.drawable.home_btn_unlock)
                }
            }
            return@setOnTouchListener true
        }

    }

    /**
     * Toggles recording. If a clip starts at t=0, a tap at 1 s shows the under-3-seconds toast and
     * recording goes on. A tap at 4 s, after the guard has opened, stops it, resets the icons and
     * clock, and closes the guard again.
     */
    private fun recording() {
        val hnRTView = findViewById<HNRTView>(R.id.hnRTView)
        if (hnRTView.isRecording) {
            if (isRecordingDelay) {
                hnRTView.stopRecording()
                startAlarm()
                findViewById<ImageView>(R.id.ivRecord).setImageResource(R.drawable.home_btn_video)
                findViewById<ImageView>(R.id.ivRecordH).setImageResource(R.drawable.home_h_btn_video)
                hideRecordingUI()
                cancelRecordTimerTask()
                // A stop forced within 3 s leaves the delayed post pending; it must not open the
                // guard of the next clip early.
                handler.removeCallbacks(recordingDelayRunnable)
                isRecordingDelay = false
            } else {
                Toast.makeText(this, R.string.less_than_3_seconds, Toast.LENGTH_SHORT).show()
            }
        } else {
            // When the view forbids recording, the tap is ignored with no message.
            if (hnRTView.isForBidRecording) {
                return
            }
            // Start order: recording, chime, selected icons, then the clock UI (which zeroes the
            // count), the timer and finally the 3000 ms guard.
            hnRTView.startRecording()
            startAlarm()
            findViewById<ImageView>(R.id.ivRecord).setImageResource(R.drawable.home_btn_video_selected)
            findViewById<ImageView>(R.id.ivRecordH).setImageResource(R.drawable.home_h_btn_video_selected)
            showRecordingUI()
            timerCountTask()
            handler.postDelayed(recordingDelayRunnable, 3000)
        }
    }

    /**
     * Plays the default notification sound as the start and stop chime, and returns silently when
     * no default URI exists.
     */
    private fun startAlarm() {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        val ringtone = RingtoneManager.getRingtone(this, uri)
        ringtone.play()
    }

    private fun showRecordingUI() {
        recordTimeCount = 0
        findViewById<LinearLayout>(R.id.llRecordTime).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llRecordTimeH).visibility = View.VISIBLE

    }

    /**
     * Resets the count and both labels to "00:00", so the next clip starts its display from zero.
     */
    private fun hideRecordingUI() {
        recordTimeCount = 0
        findViewById<TextView>(R.id.tvRecordTime).text = "00:00"
        findViewById<TextView>(R.id.tvRecordTimeH).text = "00:00"
        findViewById<LinearLayout>(R.id.llRecordTime).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRecordTimeH).visibility = View.GONE

    }

    /**
     * Cancels any earlier timer first. The first tick comes after 1000 ms, then one comes every
     * 1000 ms. Tick 1 makes the count 1 (odd), hides both dots and shows formatTime(1); tick 2
     * shows the dots, so the dot blinks once per second.
     */
    private fun timerCountTask() {
        cancelRecordTimerTask()
        mRecordTimeTask = Timer()
        mRecordTimeTask?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so view updates are posted to the main
                // thread.
                handler.post {
                    recordTimeCount++
                    if (recordTimeCount % 2 == 0) {
                        findViewById<ImageView>(R.id.ivDot).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.ivDotH).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.ivDot).visibility = View.INVISIBLE
                        findViewById<ImageView>(R.id.ivDotH).visibility = View.INVISIBLE
                    }
                    findViewById<TextView>(R.id.tvRecordTime).text =
                        CommonUtils.formatTime(recordTimeCount)
                    findViewById<TextView>(R.id.tvRecordTimeH).text =
                        CommonUtils.formatTime(recordTimeCount)
                }
            }
        }, 1000, 1000)
    }

    /**
     * Cancelling stops further ticks from that Timer.
     */
    private fun cancelRecordTimerTask() {
        if (mRecordTimeTask != null) {
            mRecordTimeTask?.cancel()
        }
    }

    /**
     * Plays the shutter sound, then has the view save a frame under MyApplication.localAlbumPath.
     */
    private fun takePhoto() {
        shootSound()
        findViewById<HNRTView>(R.id.hnRTView).takePhoto(MyApplication.localAlbumPath, false)
    }

    private fun shootSound() {
        val systemService = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = systemService.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        // The shutter click plays only when the notification stream is not muted. create() returns
        // null if the file cannot be opened, hence the safe call. Each player is released once its
        // click has played.
        if (volume != 0) {
            val mediaPlayer: MediaPlayer? = MediaPlayer.create(
                this,
                Uri.parse(
                    "file:///system/media/audio/ui/camera_click.ogg"
                )
            )
            mediaPlayer?.setOnCompletionListener { it.release() }
            mediaPlayer?.start()
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * Activity Result API requires.
     */
    private val launcherActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Activity.RESULT_OK == it.resultCode) {
            findLocalDevice()
        }
    }


    /**
     * Restores portrait, shows the normal controls and puts back verticalParam. It is reached only
     * through rlFullscreenBtn, which is visible only after showFullScreenView has run initParam.
     */
    private fun quitFullScreen() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViewById<RelativeLayout>(R.id.rlCommonTitle).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlShadow).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llCenter).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llBottom).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlFullscreenBtn).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams = verticalParam
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }


    /**
     * initParam runs before the params are swapped, so verticalParam captures the current portrait
     * layout.
     */
    private fun showFullScreenView() {
        initParam()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        findViewById<RelativeLayout>(R.id.rlCommonTitle).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlShadow).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llCenter).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llBottom).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlFullscreenBtn).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.relativeLayout).layoutParams = horizontalParam
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Needs two back presses within 2000 ms to exit. With exitTimeOut at 10000, a press at 11500
     * (gap 1500) finishes. A press at 12500 (gap 2500) shows the toast again and moves exitTimeOut
     * to 12500.
     */
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed: " + (System.currentTimeMillis() - exitTimeOut))
        if (System.currentTimeMillis() - exitTimeOut > 2000) {
            exitTimeOut = System.currentTimeMillis()
            Toast.makeText(this, R.string.press_again_to_exit_the_program, Toast.LENGTH_SHORT)
                .show()
        } else {
            finish()
        }
    }

    /**
     * Raises the guard to skip the three-second check, so recording() takes its stop branch. It
     * does nothing when no clip is running.
     */
    private fun stopRecord() {
        if (findViewById<HNRTView>(R.id.hnRTView).isRecording) {
            isRecordingDelay = true
            recording()
        }
    }

    /**
     * Teardown order: the receiver, the active clip, playback, the codec, the session and the P2P
     * layer. The process then ends, so nothing after these steps runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(myBroadcastReceiver)
        stopRecord()
        findViewById<HNRTView>(R.id.hnRTView).stopToPlay()
        findViewById<HNRTView>(R.id.hnRTView).hnMediaCodeC.release()
        P2PManager.getInstance().close()
        P2PUtils.deInitP2P()
        Log.d(TAG, "exit: onDestroy: 杀死该应用进程")
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(1)
    }

    /**
     * Only records that a device was added; the search waits for onResume.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            var action = intent?.action
            // A null intent or a null action is ignored.
            if (action == null) {
                return
            }
            Log.d(TAG, "onReceiveAction: " + action)
            if (action == ADD_DEVICE) {
                isAddDeviceSuccess = true
            }
        }
    }
}
