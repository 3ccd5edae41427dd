/*
 * Shows and edits the settings of one stored device, chosen by the "deviceID" extra. On create it
 * loads the device record on a worker thread. It then asks P2PManager for live device info and
 * fills in the Wi-Fi name, version, and the motion-detection and SD-card switches from the JSON
 * reply. The subscribe switch writes its flag to the database and to the AiPN SDK, and the detect
 * switch goes through P2PManager. The delete button opens a confirm dialog that closes the P2P
 * link and removes the record; subscribe and delete do nothing until the record has loaded.
 */
package com.privavio.xinl.doorbell.activity.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.AiPN.AiPNDataCenter
import com.AiPN.AiPNDeviceModel
import com.privavio.xinl.doorbell.R
import com.p2p.dao.DaoUtilsStore
import com.p2p.manager.LocalDevice
import com.p2p.manager.P2PManager

import kotlin.concurrent.thread

import org.json.JSONObject

class SettingActivity : AppCompatActivity() {

    private lateinit var localDevice: LocalDevice
    /**
     * Last motion-detection state reported by the device; it stays true until the device info
     * reply or a toggle callback replaces it.
     */
    private var detectIsOpen = true
    private var deviceID: String? = null
    private var deleteFileDialog: AlertDialog? = null

    /**
     * Registered as a field so it exists before the activity starts, which the result API
     * requires. When the rename screen returns RESULT_OK, the record and device info are loaded
     * again so the new name shows.
     */
    private val launcherActivity =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) {
            if (it.resultCode == Activity.RESULT_OK) {
                findEntity()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initOnClick()
        // Without this extra nothing is loaded, so the name row, the subscribe switch and the
        // delete confirm all return early.
        deviceID = intent.getStringExtra("deviceID")
        if (deviceID != null) {
            findEntity()
        }
    }

    /**
     * Runs the database query on a worker thread; views are touched only inside runOnUiThread.
     * This assigns localDevice, which the subscribe switch and delete actions read; until then
     * they do nothing.
     */
    private fun findEntity() {
        thread {
            localDevice = DaoUtilsStore.getInstance().localDeviceUtils.queryById(deviceID)
            // Called on the worker thread after localDevice is set; the reply comes back through
            // the listener, not as a return value.
            getDeviceInfo()
            runOnUiThread {
                findViewById<TextView>(R.id.tvName).text = localDevice.name
                // subscribe
                if (localDevice.isSubOK) {
                    findViewById<ImageView>(R.id.ivSubscribeSwitch).setImageResource(R.drawable.btn_on)
                } else {
                    findViewById<ImageView>(R.id.ivSubscribeSwitch).setImageResource(R.drawable.btn_off)
                }
            }
        }
    }

    private fun getDeviceInfo() {
        P2PManager.getInstance().requestDeviceInfo(object : P2PManager.OnDeviceInfoListener{
            override fun onDeviceInfo(data: ByteArray?) {
                // A null reply leaves every label and switch as it was.
                if (data == null) return
                try {
                    val jsonStr = String(data)
                    val jsonString = jsonToken(jsonStr)
                    val json = JSONObject(jsonString)
                    // getString throws if a key is missing, and the catch below then skips every
                    // UI update, so one absent key leaves the whole screen unchanged.
                    val wifiSSID = json.getString("WifiSSID")
                    val version = json.getString("Version")
                    val electric = json.getString("Electric")
                    val sDCardSwitch = json.getString("SDCardSwitch")
                    val motionDetection = json.getString("MotionDetection")
                    val videoType = json.getString("VideoType")
                    val width = json.getString("Width")
                    val height = json.getString("Height")
                    Log.d(
                        "DeviceInfo",
                        "wifiSSID: " + wifiSSID + "   version: " + version + "   electric: " + electric + "   sDCardSwitch: " + sDCardSwitch + "   motionDetection: " + motionDetection + "   videoType: " + videoType + "   width: " + width + "   height: " + height
                    )
                    runOnUiThread {
                        findViewById<TextView>(R.id.tvWifiName).text = wifiSSID
                        findViewById<TextView>(R.id.tvVersion).text = version
                        // Only the exact string "true" counts as on, and any other value turns the
                        // switch off. The SD-card switch below instead checks for "1".
                        detectIsOpen = motionDetection == "true"
                        setDetectSwitchState()
                        if (sDCardSwitch == "1") {
                            findViewById<ImageView>(R.id.ivSDCardSwitch).setImageResource(R.drawable.btn_on)
                        } else {
                            findViewById<ImageView>(R.id.ivSDCardSwitch).setImageResource(R.drawable.btn_off)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun setDetectSwitchState() {
        if (detectIsOpen) {
            findViewById<ImageView>(R.id.ivDetectSwitch).setImageResource(R.drawable.btn_on)
        } else {
            findViewById<ImageView>(R.id.ivDetectSwitch).setImageResource(R.drawable.btn_off)
        }
    }

    /**
     * Drops one leading character only when it is the byte order mark U+FEFF or U+0010, so
     * JSONObject can parse the rest; any other input is returned unchanged.
     */
    private fun jsonToken(input: String): String {
        return if (input.startsWith("\uFEFF") || input.startsWith("\u0010")) {
            input.substring(1)
        } else input
    }

    private fun initOnClick() {
        findViewById<LinearLayout>(R.id.llDeviceName).setOnClickListener {
            if (deviceID == null) return@setOnClickListener
            val intent = Intent(this, DeviceNameActivity::class.java)
            intent.putExtra("deviceID", deviceID)
            launcherActivity.launch(intent)
        }
        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            showDeleteDialog()
        }
        findViewById<ImageView>(R.id.ivSubscribeSwitch).setOnClickListener {
            // Taps made before findEntity has set localDevice are ignored.
            if (!::localDevice.isInitialized) return@setOnClickListener
            if (localDevice.isSubOK) {
                localDevice.isSubOK = false
                findViewById<ImageView>(R.id.ivSubscribeSwitch).setImageResource(R.drawable.btn_off)
            } else {
                localDevice.isSubOK = true
                findViewById<ImageView>(R.id.ivSubscribeSwitch).setImageResource(R.drawable.btn_on)
            }
            // The flipped flag is saved first and the same new value is then passed to
            // setSubscribeEnable; the SDK's return code there is only logged.
            DaoUtilsStore.getInstance().localDeviceUtils.update(localDevice)
            setSubscribeEnable(localDevice.isSubOK)
        }
        findViewById<ImageView>(R.id.ivDetectSwitch).setOnClickListener {
            // Sends the opposite of the current state. The icon changes only when the callback
            // reports the resulting state, which is applied on the UI thread.
            P2PManager.getInstance().enableMotionDetection(!detectIsOpen) { open ->
                runOnUiThread {
                    detectIsOpen = open
                    setDetectSwitchState()
                }
            }
        }
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }

    private fun showDeleteDialog() {
        // The dialog is built once and reused on later taps, so its buttons keep the listeners set
        // here.
        if (deleteFileDialog == null) {
            val inflate = LayoutInflater.from(this).inflate(R.layout.dialog_delete_file, null)
            inflate.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                deleteFileDialog!!.dismiss()
            }
            inflate.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                deleteDevice()
            }
            deleteFileDialog = AlertDialog.Builder(this).setView(inflate).setCancelable(true).create()
        }
        deleteFileDialog!!.show()
        // The size and transparent background are applied after show() on every call.
        setDialogParams(deleteFileDialog!!)
    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val window = alertDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = window.attributes
        // Sizes are given in dp and converted to pixels. For example, at density 2.75, 340 dp
        // becomes 340*2.75+0.5 = 935.5, which truncates to 935 px.
        lp.width = dip2px( 340.0f)
        lp.height = dip2px( 360.0f)
        window.attributes = lp
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before toInt() rounds positive values to the nearest pixel.
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun deleteDevice() {
        if (!::localDevice.isInitialized) return
        // close p2p
        P2PManager.getInstance().close()
        val delete = DaoUtilsStore.getInstance().localDeviceUtils.delete(localDevice)
        Log.d("deleteDevice", "  $delete")
        // On success the caller gets RESULT_OK and this screen closes. On failure only a toast
        // shows, and the dialog stays open.
        if (delete) {
            deleteFileDialog!!.dismiss()
            Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            Toast.makeText(this, R.string.deleteFail, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setSubscribeEnable(enable: Boolean) {
        val did: String = localDevice.deviceID
        // The model is built only to pass its DID, key and channel to enableSubscribe. The DID
        // comes from the loaded record, so localDevice must already be set.
        val device = AiPNDeviceModel(
            did,
            "cs2aipndemo", 6677
        )
        val iRet = AiPNDataCenter.getInstance().aipnSDK.enableSubscribe(enable, device.DID, device.subscribeKey, device.channel)
        Log.d("TAG", "subscribe: iRet:  $iRet")
    }

    private fun initView() {
        // Sets up the shared title bar; its back arrow is wired to finish() in initOnClick.
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.setting)
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
    }
}
