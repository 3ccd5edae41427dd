/*
 * Shows the add-device tip screen with a back button in the title bar, and confirming opens
 * MyCaptureActivity to scan a device code and closes this screen.
 */
package com.privavio.xinl.doorbell.activity.add

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.privavio.xinl.doorbell.R

import kotlinx.android.synthetic.main.activity_add_device_tip.*

class AddDeviceTipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device_tip)

        tvTitle.text = resources.getString(R.string.add_device)
        ivTitleLeft.setImageResource(R.drawable.home_btn_back)
        initOnClick()
    }

    private fun initOnClick() {
        ivTitleLeft.setOnClickListener {
            finish()
        }
    }

    fun confirmBtn(view: View) {
        startActivity(Intent(this, MyCaptureActivity::class.java))
        // Finishing here means that pressing back on the scanner skips this tip screen.
        finish()
    }

}
