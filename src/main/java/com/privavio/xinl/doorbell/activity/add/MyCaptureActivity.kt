/*
 * Scans QR codes with the camera to register a device. Once the camera permission is granted, the
 * capture helper scans continuously, and the first JSON payload with the expected CODE is taken.
 * The stored device list is then cleared and replaced by the scanned DID and APIL, and a P2P
 * connect is tried on a worker thread. A non-negative connect result shows a completion dialog
 * that leads to MainActivity, while a negative one opens AddDeviceWifiActivity with DID and APIL.
 * The isStop flag keeps later scan results from starting that work twice.
 */
package com.privavio.xinl.doorbell.activity.add

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.activity.main.MainActivity
import com.king.zxing.CaptureActivity
import com.king.zxing.OnCaptureCallback
import com.p2p.dao.DaoUtilsStore
import com.p2p.manager.LocalDevice
import com.p2p.manager.P2PManager

import kotlinx.android.synthetic.main.activity_my_capture.*

import org.json.JSONObject

class MyCaptureActivity : CaptureActivity() {
    companion object {
        private val permissionArr = arrayOf(Manifest.permission.CAMERA)
        /**
         * This is the same value as in AddDeviceWifiActivity, which causes no clash because each
         * activity receives only its own permission results.
         */
        private const val REQUEST_PERMISSION_CODE = 291
    }

    /**
     * Set while a scan is being handled so that further continuous-scan results are ignored. It is
     * cleared when CODE does not match or the payload cannot be parsed, so scanning goes on. After
     * a handled code it stays true.
     */
    private var isStop = false
    /**
     * Built on first use and then reused by showAlreadyDistributionNetworkDialog.
     */
    private var alreadyDistributionNetworkSucceedDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the content draw under the status bar, which is made transparent next.
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = option
        window.statusBarColor = Color.TRANSPARENT

        tvTitle.text = resources.getString(R.string.add_device)
        ivTitleLeft.setImageResource(R.drawable.home_btn_back)
        ivTitleLeft.setOnClickListener { finish() }
        check()
    }

    /**
     * Supplies the content layout that the CaptureActivity base class inflates; it has to contain
     * the title views used in onCreate.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_my_capture
    }

    private fun check() {
        // The helper is configured only when the camera permission is already held; otherwise
        // configuration waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permissionArr[0]) == PackageManager.PERMISSION_GRANTED) {
            initCaptureHelper()
        } else {
            //申请所需权限
            requestPermissions(permissionArr, REQUEST_PERMISSION_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                // On denial the helper never gets this callback, so no scan result is handled.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //权限申请成功后要做的操作
                    initCaptureHelper()
                }

            }
            else -> {}
        }
    }

    private fun initCaptureHelper() {
        // The callback returns true on every path, so what happens to a result depends only on
        // isStop and the checks below.
        captureHelper.continuousScan(true).setOnCaptureCallback(object : OnCaptureCallback {
            override fun onResultCallback(result: String?): Boolean {
                Log.d("TAG", "onResultCallback: $result")
                if (result == null || isStop) return true
                isStop = true
                try {
                    // The payload must be JSON with CODE, DID and APIL. getString throws on a
                    // missing key, which lands in the catch and rearms scanning.
                    val jsonObject = JSONObject(result)
                    val code = jsonObject.getString("CODE")
                    // A readable payload with a different CODE value is ignored, and scanning goes
                    // on.
                    if (code != "HUNUO666") {
                        isStop = false
                        return true
                    }
                    val did = jsonObject.getString("DID")
                    val apil = jsonObject.getString("APIL")
                    Log.d("onResultCallback", "CODE: $code   DID: $did   APIL: $apil")
                    // While the worker thread runs, back is disabled and a spinner is shown, so
                    // the user cannot leave partway through setup.
                    ivTitleLeft.isEnabled = false
                    progressBar.visibility = View.VISIBLE
                    Thread {
                        // Any open P2P session is closed and all stored devices are deleted before
                        // saving, so the scanned device is left as the only LocalDevice in the
                        // store.
                        P2PManager.getInstance().close()
                        DaoUtilsStore.getInstance().localDeviceUtils.deleteAll()
                        saveDevice(did,apil)
                        // The broadcast is sent before connecting, so receivers learn of the new
                        // device even when the connect fails.
                        sendBroadcast(Intent(MainActivity.ADD_DEVICE))
                        // This call runs on the worker thread, and its result picks the branch
                        // below.
                        val connect = P2PManager.getInstance().connect(did)
                        // 更新UI
                        runOnUiThread {
                            progressBar.visibility = View.GONE
                            ivTitleLeft.isEnabled = true
                        }
                        // On a non-negative result, the test connection is closed again and the
                        // completion dialog is shown on the UI thread.
                        if (connect >= 0) {
                            P2PManager.getInstance().close()
                            runOnUiThread { showAlreadyDistributionNetworkDialog() }
                        } else {
                            // On a negative result the user moves on to enter Wi-Fi credentials.
                            // isStop stays true, so coming back here does not handle another scan.
                            val intent =Intent(this@MyCaptureActivity, AddDeviceWifiActivity::class.java)
                            intent.putExtra("DID", did)
                            intent.putExtra("APIL", apil)
                            startActivity(intent)
                        }
                    }.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    isStop = false
                }
                return true
            }
        })
    }

    /**
     * Every focus change reapplies the flags and adds hidden navigation and status bars to the
     * layout flags set in onCreate.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView = window.decorView
        val option = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = option
    }

    private fun saveDevice(deviceId: String, apil: String): Boolean {
        val localDevice = LocalDevice()
        localDevice.deviceID = deviceId
        localDevice.apil = apil
        // Every saved device gets this same fixed name.
        localDevice.name = "HUNUO CAM 001"
        return DaoUtilsStore.getInstance().localDeviceUtils.insert(localDevice)
    }

    @SuppressLint("InflateParams")
    private fun showAlreadyDistributionNetworkDialog() {
        // The dialog is built once and then reused on later calls.
        if (alreadyDistributionNetworkSucceedDialog == null) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_already_distribution_network,null)
            // Completing dismisses the dialog, broadcasts distribution_network_succeed and starts
            // MainActivity, but it does not finish this activity.
            view.findViewById<Button>(R.id.btnComplete).setOnClickListener {
                alreadyDistributionNetworkSucceedDialog!!.dismiss()
                sendBroadcast(Intent("distribution_network_succeed"))
                startActivity(Intent(this, MainActivity::class.java))
            }
            alreadyDistributionNetworkSucceedDialog = AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create()
        }
        // The dialog is not shown while the activity is finishing, because its window could no
        // longer be attached.
        if (!isFinishing) {
            alreadyDistributionNetworkSucceedDialog!!.show()
            // The size is applied after show(), once the dialog's window exists.
            setDialogParams(alreadyDistributionNetworkSucceedDialog!!)
        }
    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val window = alertDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val attributes = window.attributes
        // The dialog is 340 by 360 dp, which at density 3.0 gives 1020 by 1080 px.
        attributes.width = dip2px(340f)
        attributes.height = dip2px(360f)
        window.attributes = attributes
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 340 dp at density
        // 2.625 gives 892.5 + 0.5 = 893 px.
        return (dpValue * scale + 0.5f).toInt()
    }

}
