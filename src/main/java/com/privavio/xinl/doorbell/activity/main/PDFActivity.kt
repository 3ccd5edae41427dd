/*
 * Displays the PDF that LaunchActivity copies into the "helpPdf" app-specific external directory,
 * using a PDFView with horizontal swiping and no minimap, and closes when the back icon is tapped.
 */
package com.privavio.xinl.doorbell.activity.main

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.privavio.xinl.doorbell.R
import com.joanzapata.pdfview.PDFView
import java.io.File

class PDFActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfactivity)
        initPDF()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    private fun initPDF() {
        val externalFilesDir = getExternalFilesDir("helpPdf")
        // This is the same path LaunchActivity writes to; the ".pdf" extension is added on the
        // next line.
        val absolutePath = externalFilesDir!!.absolutePath + "/芯连隐私政策"
        val file = File("$absolutePath.pdf")
        findViewById<PDFView>(R.id.pdfView).fromFile(file)
            .defaultPage(1)
            .showMinimap(false)
            .swipeVertical(false)
            .enableSwipe(true)
            .load()
    }
}
