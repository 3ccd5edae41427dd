/*
 * Shows a launch page that asks once for agreement to a privacy policy before opening
 * MainActivity. onCreate draws the layout under a transparent status bar, starts a background copy
 * of a bundled PDF into app-specific external storage, then checks an agreement flag in shared
 * preferences. Without the flag, the policy panel appears with a link to PDFActivity, and the
 * button handlers switch panels, store the flag, or close the page. With the flag set,
 * MainActivity opens after one second.
 */
package com.privavio.xinl.doorbell.activity.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privavio.xinl.doorbell.R
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask

/**
 * 启动页
 */
class LaunchActivity : AppCompatActivity() {

    companion object {
        /**
         * Preferences file name. agreeBtn writes the "privacyPolicyIsAgree" key here and initParam
         * reads it, so both must use this same name.
         */
        private const val SP_NAME = "XinL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //全屏布局,状态栏深色图标
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        //修改状态栏为全透明
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_launch)
        // The copy runs on its own thread, so the agreement check does not wait for it.
        // PDFActivity later reads the file it writes.
        savePDFToLocal()
        initParam()
    }

    //复制pdf到本地(已存在则跳过)
    private fun savePDFToLocal() {
        // The copy runs off the main thread. It stops early when external storage is unavailable
        // or when the file already exists, so the asset is copied only once. A failed copy closes
        // both streams and deletes the partial file, so the next launch copies again.
        Thread {
            // getExternalFilesDir returns null when shared storage is unavailable, and then
            // nothing is copied.
            val absolutePath = getExternalFilesDir("helpPdf")?.absolutePath ?: return@Thread
            val pdfFile = File(absolutePath + "/" + "芯连隐私政策.pdf")
            if (pdfFile.exists()) {
                return@Thread
            }
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                val start = System.currentTimeMillis()
                inputStream = assets.open("芯连隐私政策.pdf")
                outputStream = FileOutputStream(pdfFile)
                val buffer = ByteArray(1024)
                var len: Int
                // read returns -1 at end of stream. Each pass writes only len bytes because the
                // last chunk may not fill the buffer: a 2500-byte file gives chunks of 1024, 1024
                // and 452.
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
                inputStream.close()
                outputStream.close()

                Log.d(
                    "拷贝成功",
                    "savePDFToLocal: ${System.currentTimeMillis() - start}"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                inputStream?.close()
                outputStream?.close()
                pdfFile.delete()
            }
        }.start()
    }

    //初始化信息判断
    private fun initParam() {
        val sharedPreferences = getSharedPreferences(SP_NAME, MODE_PRIVATE)
        // The default is false, so a first launch or cleared app data shows the policy panel.
        val privacyPolicyIsAgree = sharedPreferences.getBoolean("privacyPolicyIsAgree", false)
        if (!privacyPolicyIsAgree) {
            findViewById<LinearLayout>(R.id.llPrivacyPolicy).visibility = View.VISIBLE
            setText()
        } else {
            turnToMainActivity()
        }
    }

    private fun setText() {
        val text = resources.getString(R.string.privacy_policy_content)
        val spannableString = SpannableString(text)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val targetIntent = Intent(this@LaunchActivity, PDFActivity::class.java)
                startActivity(targetIntent)
            }
        }, 31, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tvPrivacyPolicy).text = spannableString
        findViewById<TextView>(R.id.tvPrivacyPolicy).movementMethod =
            LinkMovementMethod.getInstance()
    }

    /**
     * Takes a View, the signature a layout onClick attribute calls. apply writes the flag in the
     * background, and later launches skip the policy panel.
     */
    fun agreeBtn(view: View) {
        val sharedPreferences = getSharedPreferences(SP_NAME, MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        edit.putBoolean("privacyPolicyIsAgree", true)
        edit.apply()
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Swaps the policy panel for the confirm panel. lookProtocolBtn swaps them back, and
     * stillDisagreeBtn closes the page without storing the flag.
     */
    fun disagreeBtn(view: View) {
        findViewById<LinearLayout>(R.id.llPrivacyPolicy).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llConfirm).visibility = View.VISIBLE
    }

    fun stillDisagreeBtn(view: View) {
        finish()
    }

    fun lookProtocolBtn(view: View) {
        findViewById<LinearLayout>(R.id.llConfirm).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llPrivacyPolicy).visibility = View.VISIBLE
    }

    private fun turnToMainActivity() {
        // This waits 1000 ms on the Timer's own thread before opening MainActivity and closing
        // this page, then cancels the Timer so its thread ends.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                val intent = Intent(this@LaunchActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
                timer.cancel()
            }
        }, 1000)
    }
}
