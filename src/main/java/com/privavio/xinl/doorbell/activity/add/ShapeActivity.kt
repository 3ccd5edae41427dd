/*
 * Shows a QR code built from the "json" intent extra at full screen brightness, and polls the P2P
 * layer to see whether the device named by the "DID" extra is reachable. onCreate sizes the QR
 * view, reads the extras and renders the code on a worker thread, then starts a Timer whose task
 * counts attempts and calls connect. A successful connect closes the connection, cancels the timer
 * and shows a success dialog whose button sends a broadcast and opens MainActivity. Running out of
 * attempts shows a failure dialog whose button restarts polling. Both dialogs are built once and
 * reused, and onDestroy cancels the current timer.
 */
package com.privavio.xinl.doorbell.activity.add

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.activity.main.MainActivity
import com.king.zxing.util.CodeUtils
import com.p2p.manager.P2PManager
import java.util.Timer
import java.util.TimerTask

class ShapeActivity : AppCompatActivity() {
    /**
     * Reassigned on every startCheck, so only the latest Timer is held and cancelled in onDestroy.
     */
    private lateinit var checkTimer: Timer
    private var DID: String? = null
    /**
     * Written from the Timer thread and reset to zero on every restart of polling.
     */
    private var connectCount = 0
    private var distributionNetworkSucceedDialog: AlertDialog? = null
    private var distributionNetworkFailDialog: AlertDialog? = null

    companion object {
        private const val TAG = "CC_ShapeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shape)

        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.add_device)
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }

        initQRCodeSize()
        // Must run before startCheck so DID is set before the first tick, which fires with no
        // delay.
        initParam()
        startCheck()
        setLight()
    }

    private fun setLight(){
        val lp = window.attributes
        // 1.0f is the maximum brightness value and affects only this window.
        lp.screenBrightness = 1.0f
        window.attributes = lp
    }

    // Tries to connect to the device every 5 seconds; gives up after 6 attempts.
    private fun startCheck() {

        connectCount = 0

        checkTimer = Timer()
        checkTimer.schedule(object : TimerTask() {
            override fun run() {
                connectCount++
                Log.d(TAG, "connectCount: $connectCount")
                // Ticks 1 to 6 call connect; tick 7, at about 30 seconds if connect returns
                // quickly, cancels the timer and reports failure.
                if (connectCount > 6) {
                    checkTimer.cancel()
                    // TimerTask runs on the Timer's own thread, so dialog work is posted to the UI
                    // thread.
                    runOnUiThread { showDistributionNetworkFailDialog() }
                    return
                }

                val status = P2PManager.getInstance().connect(DID)
                // A non-negative status counts as reachable; the connection is closed right away
                // and not kept.
                if (status >= 0) {
                    P2PManager.getInstance().close()
                    checkTimer.cancel()

                    runOnUiThread { showDistributionNetworkSucceedDialog() }
                }

            }
        }, 0, 5000)
    }

    private fun initParam() {

        val jsonStr = intent.getStringExtra("json")
        DID = intent.getStringExtra("DID")

        Log.d(TAG, "jsonStr: $jsonStr")

        val thread = Thread {
            // Encoded at 600 px off the UI thread; the ImageView scales it to the square size set
            // in initQRCodeSize.
            val qrCode = CodeUtils.createQRCode(jsonStr, 600, null)
            runOnUiThread {
                findViewById<ImageView>(R.id.ivQRCode).setImageBitmap(qrCode)
            }
        }
        thread.start()
    }

    private fun initQRCodeSize() {
        val widthPx = windowManager.defaultDisplay.width

        // A display 1080 px wide gives an 864 by 864 px QR view.
        var width = (widthPx * 0.8).toInt()
        val lp = findViewById<ImageView>(R.id.ivQRCode).layoutParams
        lp.width = width
        lp.height = width
        findViewById<ImageView>(R.id.ivQRCode).layoutParams = lp
    }

    private fun showDistributionNetworkSucceedDialog() {
        // Built once; later failures or successes reuse the cached dialog.
        if (null == distributionNetworkSucceedDialog) {
            val view: View =
                LayoutInflater.from(this).inflate(R.layout.dialog_distribution_network_succeed, null)
            view.findViewById<Button>(R.id.btnComplete).setOnClickListener {
                // The non-null assertion holds because the dialog is assigned before any click can
                // occur.
                distributionNetworkSucceedDialog!!.dismiss()
                val intent = Intent("distribution_network_succeed")
                sendBroadcast(intent)
                startActivity(Intent(this, MainActivity::class.java))
            }
            distributionNetworkSucceedDialog =
                AlertDialog.Builder(this).setView(view).setCancelable(false)
                    .create()
        }
        // Avoids showing a dialog on an activity that is already finishing.
        if (!this.isFinishing) {
            distributionNetworkSucceedDialog!!.show()
            // Size is applied after show(); the transparent background leaves the inflated layout
            // as the visible shape.
            setDialogParams(distributionNetworkSucceedDialog!!)
        }
    }

    private fun showDistributionNetworkFailDialog() {
        if (null == distributionNetworkFailDialog) {
            val view: View =
                LayoutInflater.from(this).inflate(R.layout.dialog_distribution_network_fail, null)
            view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                distributionNetworkFailDialog!!.dismiss()
                // Restarts polling with a fresh Timer and a zeroed counter.
                startCheck()
            }
            distributionNetworkFailDialog =
                AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        }
        if (!this.isFinishing) {
            distributionNetworkFailDialog!!.show()
            setDialogParams(distributionNetworkFailDialog!!)
        }
    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val dialogWindow = alertDialog.window
        dialogWindow!!.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = dialogWindow.attributes
        lp.width = dip2px(340f)
        lp.height = dip2px(360f)
        dialogWindow.attributes = lp
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5f rounds to the nearest pixel: 340 dp at density 2.0 gives 680.5, truncated to
        // 680.
        return (dpValue * scale + 0.5f).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
        // checkTimer is set by startCheck during onCreate, so it is initialized whenever onCreate
        // has completed.
        checkTimer.cancel()
    }
}
