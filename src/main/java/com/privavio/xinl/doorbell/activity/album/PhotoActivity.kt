/*
 * Shows an image file named by the launching intent's "path" extra, with the "name" extra as
 * title, and lets the user delete that file after confirming in a dialog. initParam stores the
 * path that the dialog's confirm button later deletes. A successful delete sets RESULT_OK and
 * finishes the activity.
 */
package com.privavio.xinl.doorbell.activity.album

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.privavio.xinl.doorbell.R
import java.io.File

class PhotoActivity : AppCompatActivity() {

    /**
     * Built on the first delete tap and then reused, so its button listeners stay bound to this
     * one instance.
     */
    private var deleteFileAlertDialog: AlertDialog? = null

    private var path: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        initView()
        initParam()
        initOnClick()
    }

    private fun initOnClick() {
        findViewById<ImageView>(R.id.ivTitleRight).setOnClickListener {
            showDeleteDialog()
        }

        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }

    private fun showDeleteDialog() {
        if (deleteFileAlertDialog == null) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_file, null)
            view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                deleteFileAlertDialog!!.dismiss()
            }
            view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                deleteFileAlertDialog!!.dismiss()
                // Without a path there is nothing to delete, and the dialog just closes.
                val file = File(path ?: return@setOnClickListener)
                // If the file is missing or delete() returns false, no toast is shown, no result
                // is set and the photo stays open.
                if (file.exists()) {
                    val delete = file.delete()
                    if (delete) {
                        Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_SHORT).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }
            deleteFileAlertDialog = AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(true)
                .create()
        }
        deleteFileAlertDialog!!.show()

        // Sizing runs after show() on every open, not only when the dialog is first built.
        setDialogParams(deleteFileAlertDialog!!)

    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val window = alertDialog.window
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = window.attributes
        lp.width = dip2px(340f)
        lp.height = dip2px(360f)
        window.attributes = lp
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 340 dp at density 2.625
        // is 892.5, plus 0.5 gives 893.
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun initParam() {
        path = intent.getStringExtra("path")
        val name = intent.getStringExtra("name")
        // A missing or empty extra loads no image and leaves the title text as the layout set it.
        if (!path.isNullOrEmpty()) {
            Glide.with(this).load(File(path!!)).into(findViewById<ImageView>(R.id.ivPhoto))
        }
        if (!name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvTitle).text = name
        }
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
    }

}
