/*
 * Lets the user rename a locally stored device. The ID comes from the "deviceID" intent extra, and
 * a background thread loads the LocalDevice record to fill the name and ID labels. The rename
 * dialog edits only the on-screen name label. The title bar's right text saves that label into the
 * record and returns RESULT_OK on success, so leaving without saving keeps the record unchanged.
 */
package com.privavio.xinl.doorbell.activity.setting

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.privavio.xinl.doorbell.R
import com.p2p.dao.DaoUtilsStore
import com.p2p.manager.LocalDevice

/**
 * 本地设备名设置页面
 */
class DeviceNameActivity : AppCompatActivity() {

    //参数
    private var deviceID: String? = null
    private lateinit var localDevice: LocalDevice
    /**
     * Created on the main thread and used only to delay showing the keyboard in the rename dialog.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_name)
        //初始化view
        initView()
        //初始化点击事件
        initOnClick()
        deviceID = intent.getStringExtra("deviceID")
        // Without the extra no query runs, so the labels keep their layout text.
        if (deviceID != null) {
            findEntity()
        }
    }

    private fun findEntity() {
        Thread {
            // localDevice is assigned only here. Saving therefore needs a "deviceID" extra and a
            // finished query; before that a tap on save does nothing.
            localDevice = DaoUtilsStore.getInstance().localDeviceUtils.queryById(deviceID)
            // Views may be touched only on the main thread, so the loaded values are posted back
            // to it.
            runOnUiThread {
                findViewById<TextView>(R.id.tvName).text = localDevice.name
                findViewById<TextView>(R.id.tvUID).text = localDevice.deviceID
            }
        }.start()
    }

    private fun initOnClick() {
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            saveLocalDevice()
        }
        findViewById<LinearLayout>(R.id.llDeviceName).setOnClickListener {
            showRenameDialog()
        }
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }

    /**
     * 弹出重命名设备对话框
     */
    private fun showRenameDialog() {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this)
            .inflate(R.layout.dialog_rename, null, false)
        builder.setView(view)
        val dialog = builder.create()

        //实例化相关控件
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val etName = view.findViewById<EditText>(R.id.etName)

        //取消按钮点击事件
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        //确定按钮点击事件
        btnConfirm.setOnClickListener {
            val newName = etName.text.toString()
            // Only an empty string is rejected; the toast appears and the dialog stays open. Any
            // other text replaces the label.
            if (TextUtils.isEmpty(newName)) {
                Toast.makeText(this, R.string.please_enter_device_name, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            findViewById<TextView>(R.id.tvName).text = newName
            dialog.dismiss()
        }

        dialog.show()

        // Runs 500 ms after show, then focuses the field and asks the input method to show the
        // keyboard for it.
        handler.postDelayed({
            //自动弹出键盘
            etName.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etName, 0)
        }, 500)
    }

    /**
     * 保存更改
     */
    private fun saveLocalDevice() {
        // Guards the lateinit field, since reading it before findEntity assigns it would throw.
        if (!::localDevice.isInitialized) return
        localDevice.name = findViewById<TextView>(R.id.tvName).text.toString()

        val localDeviceUtils = DaoUtilsStore.getInstance().localDeviceUtils
        // update runs on the main thread and its Boolean result picks the toast. Only success sets
        // RESULT_OK and closes the page; on failure the page stays open so the user can retry.
        val update = localDeviceUtils.update(localDevice)

        if (update) {
            Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show()
            setResult(RESULT_OK)
            finish()
        } else {
            Toast.makeText(this, R.string.save_fail, Toast.LENGTH_SHORT).show()
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.device_name)
        findViewById<TextView>(R.id.tvRight).visibility = View.VISIBLE
    }
}
