/*
 * Shows the feedback layout under a title bar whose title is the contact-us string and whose left
 * back icon finishes the activity.
 */
package com.privavio.xinl.doorbell.activity.main

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privavio.xinl.doorbell.R

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.contact_us)
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }
}
