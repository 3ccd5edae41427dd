/*
 * Lists the files that P2PManager reports for an SD card, grouped into day sections in a
 * three-column grid. getSDCardList sends the request off the UI thread, turns the JSON reply into
 * a new list of AlbumEntity groups, and marks items already stored in the app's external "SDCard"
 * directory. The result is swapped into albumEntityList on the UI thread. Tapping a local item
 * opens PhotoActivity or VideoActivity; tapping any other item downloads it through P2PManager
 * behind a progress dialog. The list is reloaded after a finished download, after a delete and
 * when a viewer returns. In selection state taps are ignored, and the slide-in delete button
 * removes selected local files.
 */
package com.privavio.xinl.doorbell.activity.album

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.adapter.AlbumAdapter
import com.privavio.xinl.doorbell.adapter.SectionedSpanSizeLookup
import com.privavio.xinl.doorbell.entity.AlbumEntity
import com.p2p.manager.DownLoadAsyncTask
import com.p2p.manager.P2PManager
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.Vector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

class SDCardAlbumListActivity : AppCompatActivity() {
    /**
     * Holds the day groups the adapter displays; it is cleared and refilled only on the UI thread,
     * so the adapter never sees a half-built list.
     */
    val albumEntityList = ArrayList<AlbumEntity>()
    private lateinit var albumAdapter: AlbumAdapter
    /**
     * Reassigned by every checkIsLocalExist call with the current names of regular files in path.
     */
    private lateinit var vector: Vector<String>
    /**
     * Name of the file currently being downloaded; the progress listener's request, the Cancel
     * button and the cleanup timer all read it.
     */
    var downFileName: String? = null
    private lateinit var path: String
    private var progressBar: ProgressBar? = null
    private var tvProgress: TextView? = null
    private var btnCancel: Button? = null
    private var downloadProgressDialog: AlertDialog? = null
    private lateinit var singleThreadPool: ExecutorService
    private var hideLlDeleteAnimation: TranslateAnimation? = null
    /**
     * Whatever result a viewer returns, the list is requested again so the local-file flags are
     * rechecked.
     */
    private val launcherActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        getSDCardList()
    }
    private var deleteFileDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdcard_album_list)

        initView()
        initOnClick()
        // initParam must run before getSDCardList, because that call needs singleThreadPool and
        // the reply handling builds file paths from path.
        initParam()
        initAdapter()
        getSDCardList()
    }

    private fun initParam() {
        path = getExternalFilesDir("SDCard")!!.absolutePath
        singleThreadPool = Executors.newSingleThreadExecutor()
    }

    private fun initOnClick() {
        findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            deleteSelectFile()
        }
        //进入/退出选择状态
        findViewById<ImageView>(R.id.ivTitleRight).setOnClickListener {
            // Every selection flag is cleared on each toggle, so entering selection state starts
            // with nothing chosen and leaving it drops all choices.
            albumAdapter.isSelectState = !albumAdapter.isSelectState
            for (entity in albumEntityList) {
                for (album in entity.list) {
                    album.isSelect = false
                }
            }
            albumAdapter.notifyDataSetChanged()
            if (albumAdapter.isSelectState) {
                showLlDeleteView()
                findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.img_cancel_text)
            } else {
                hideLlDeleteView()
                findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
            }
        }
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.sd_card_album)
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
    }

    private fun deleteSelectFile() {
        // Scans every group and stops at the first selected item; for example, with a selection in
        // the second group, the first group is scanned fully and the second only up to that item.
        var existSelectFile = false
        for (entity in albumEntityList) {
            for (album in entity.list) {
                if (album.isSelect) {
                    existSelectFile = true
                    break
                }
            }
            if (existSelectFile) {
                break
            }
        }
        if (existSelectFile) {
            showDeleteDialog()
        } else {
            Toast.makeText(this, R.string.pleaseSelectTheFileToDelete, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDeleteDialog() {
        // The dialog is built once and cached; its Confirm handler reads albumEntityList when
        // clicked, so it always acts on the list shown at that moment.
        if (deleteFileDialog == null) {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_file, null)
            view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                deleteFileDialog!!.dismiss()
            }
            view.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                for (entity in albumEntityList) {
                    for (album in entity.list) {
                        // Only selected items that also exist locally have a file to remove; a
                        // selected item that was never downloaded is skipped.
                        if (album.isLocalExist && album.isSelect) {
                            File(album.path).delete()
                        }
                    }
                }
                Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_SHORT)
                    .show()
                //隐藏删除按钮并更新List
                findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
                hideLlDeleteView()
                albumAdapter.isSelectState = false
                deleteFileDialog!!.dismiss()
                getSDCardList()
            }
            deleteFileDialog = AlertDialog.Builder(this).setView(view).setCancelable(true).create()
        }
        deleteFileDialog!!.show()
        // The size is applied after show(), once the dialog has a window to resize.
        setDialogParams(deleteFileDialog!!)
    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val window = alertDialog.window!!
        window.setBackgroundDrawableResource(android.R.color.transparent)
        val attributes = window.attributes
        attributes.width = dip2px(340f)
        attributes.height = dip2px(360f)
        window.attributes = attributes
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 2.0, 340dp gives
        // 340 * 2 + 0.5 = 680.5, which becomes 680.
        return (dpValue * scale + 0.5f).toInt()
    }

    private fun initAdapter() {
        albumAdapter = AlbumAdapter(this, albumEntityList)
        albumAdapter.setOnItemClickListener { section, position ->
            if (albumAdapter.isSelectState) {
                // Taps in selection state only change selection inside the adapter and never open
                // or download a file.
                return@setOnItemClickListener
            }
            val album = albumEntityList[section].list[position]
            Log.d("TAG", "initAdapter: ${album.name}")
            if (album.isLocalExist) {
                turnToOtherActivity(album)
            } else {
                // This replaces any listener already on the shared P2PManager instance, so only
                // the latest download updates this dialog.
                P2PManager.getInstance().onDownLoadProgressListener = DownLoadAsyncTask.OnDownLoadProgressListener { current, count ->
                    runOnUiThread {
                        // Progress counts current as zero-based; for current 49 of count 100 it
                        // gives (49 + 1) * 100 / 100 = 50%.
                        val progress = (current + 1) * 100 / count
                        progressBar?.progress = progress
                        tvProgress?.text = "Downloading: $progress%"
                        if (progress == 100) {
                            downloadProgressDialog?.dismiss()
                            progressBar?.progress = 0
                            tvProgress?.text = "Downloading: 0%"
                            // Reloading after completion lets checkIsLocalExist find the new file,
                            // so the next tap opens it instead of downloading it again.
                            getSDCardList()
                        }
                    }
                }
                downFileName = album.name
                P2PManager.getInstance().requestSDCardFile(downFileName, path)
                showDownLoadProgressDialog()
            }
        }
        val gridLayoutManager = GridLayoutManager(this, 3)
        // Span sizes come from SectionedSpanSizeLookup, which is built on the adapter so each
        // row's span can depend on its section.
        gridLayoutManager.spanSizeLookup = SectionedSpanSizeLookup(albumAdapter, gridLayoutManager)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = albumAdapter
    }

    private fun turnToOtherActivity(itemAlbum: AlbumEntity.ItemAlbum) {
        val intent = Intent()
        intent.putExtra("path", itemAlbum.path)
        intent.putExtra("name", itemAlbum.name)
        if (itemAlbum.isPhoto) {
            intent.setClass(this, PhotoActivity::class.java)
        } else {
            intent.setClass(this, VideoActivity::class.java)
        }
        // Launching through launcherActivity is what triggers the list refresh when the viewer
        // closes.
        launcherActivity.launch(intent)
    }

    private fun showDownLoadProgressDialog() {
        // A fresh view is inflated on each call, and progressBar and tvProgress are rebound to it,
        // because the download listener writes to those fields.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_download_progress, null)
        progressBar = view.findViewById(R.id.progressBar)
        tvProgress = view.findViewById(R.id.tvProgress)
        btnCancel = view.findViewById<Button?>(R.id.btnCancel)?.apply {
            setOnClickListener {
                P2PManager.getInstance().stopDownloadSDCardFile(downFileName)
                P2PManager.getInstance().downLoadThread?.isStart = false
                downloadProgressDialog!!.dismiss()
                // Remove the partially downloaded file; the one-shot timer ends its thread when it
                // runs.
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        val pathName = "$path/$downFileName"
                        val file = File(pathName)
                        val baseDir = File(path).canonicalFile
                        // The file must sit directly inside the base directory once canonicalised;
                        // otherwise nothing is deleted.
                        if (file.canonicalFile.parentFile != baseDir) {
                            return
                        }
                        if (file.exists()) {
                            val result = file.delete()
                            Log.d("测试", "pathName: $path/$downFileName   result: $result")
                        } else {
                            Log.d("测试", "pathName: $path/$downFileName")
                        }
                    }
                }, 500)
            }
        }
        // The dialog is not cancelable, so only the Cancel button or reaching 100% closes it.
        downloadProgressDialog = AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        // Showing a dialog on a finishing activity would fail for lack of a valid window, so it is
        // skipped then.
        if (!isFinishing) {
            tvProgress?.text = "Downloading: 0%"
            downloadProgressDialog!!.show()
        }
    }

    private fun getSDCardList() {
        // The single-thread pool only sends the request. The reply arrives on P2PManager's
        // command thread, which builds the new list; albumEntityList, which the adapter reads, is
        // only replaced on the UI thread.
        singleThreadPool.execute {
            P2PManager.getInstance().requestSDCardList(object : P2PManager.OnSDCardListDataListener {
                override fun onSDCardListData(byteArray: ByteArray?) {
                    if (byteArray == null) {
                        return
                    }
                    // Strip the first and last byte of the response
                    val dataByteArray = ByteArray(byteArray.size - 2)
                    // Copies bytes 1 through size-2 of the reply.
                    System.arraycopy(byteArray, 1, dataByteArray, 0, dataByteArray.size)
                    val listStr = String(dataByteArray)
                    // A truncated or malformed reply is dropped and the current entries stay shown.
                    val jsonObject = try {
                        JSONObject(listStr)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return
                    }
                    Log.d("TAG", "onSDCardListData: $jsonObject")
                    val statusCode = jsonObject.optString("statusCode")
                    if (statusCode == "success") {
                        // The old list is replaced only on "success"; any other status leaves the
                        // current entries shown.
                        val newList = ArrayList<AlbumEntity>()
                        // A missing fileList ends handling without touching the displayed list.
                        val fileList = jsonObject.optString("fileList", null) ?: return
                        // Each non-greedy quoted run becomes one file name; for a value like
                        // ["a.JPG","b.MOV"] the matches are "a.JPG" and "b.MOV".
                        val pattern = Pattern.compile("\"(.*?)\"")
                        val matcher = pattern.matcher(fileList)
                        // Both formats are created per reply, because SimpleDateFormat is not safe
                        // to share across threads.
                        val stampFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                        val dayFormat = SimpleDateFormat("yyyy/MM/dd", Locale.CHINA)
                        while (matcher.find()) {
                            try {
                                val album = AlbumEntity()
                                val item = AlbumEntity.ItemAlbum()
                                var str = matcher.group()
                                str = str.replace("\"", "")
                                // Rejecting names that contain a directory part, or are "." or
                                // "..", keeps every later "$path/name" inside path.
                                if (!isPlainFileName(str)) {
                                    continue
                                }
                                // The stamp is the text before the first dot, parsed as
                                // yyyyMMddHHmmss. A name without a dot gives indexOf -1, so
                                // substring throws and the catch below skips that entry.
                                val stamp = str.substring(0, str.indexOf("."))
                                val date = stampFormat.parse(stamp) ?: continue
                                album.header = dayFormat.format(date)
                                item.name = str
                                if (str.endsWith(".MOV")) {
                                    // Names not ending in ".MOV" keep ItemAlbum's default isPhoto.
                                    item.isPhoto = false
                                }
                                val groupIndex = getGroupIndex(album.header, newList)
                                if (groupIndex >= 0) {
                                    newList[groupIndex].list.add(item)
                                } else {
                                    album.list.add(item)
                                    // A new day is inserted at the front, so groups appear in
                                    // reverse order of first appearance in the reply, while items
                                    // within a group keep reply order.
                                    newList.add(0, album)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Runs on the command thread on the new list; the swap into
                        // albumEntityList and the adapter refresh are posted to the UI thread.
                        checkIsLocalExist(newList)
                        runOnUiThread {
                            albumEntityList.clear()
                            albumEntityList.addAll(newList)
                            albumAdapter.notifyDataSetChanged()
                        }
                    }
                }

            })
        }
    }

    fun checkIsLocalExist(list: ArrayList<AlbumEntity>) {
        // Matches are by exact name against regular files in path. Unmatched items keep their
        // defaults, and a match also sets the item's full local path.
        vector = getLocalFileName()
        Log.d("TAG", "checkIsLocalExist: vectorSize: ${vector.size}")
        for (album in list) {
            for (item in album.list) {
                for (fileName in vector) {
                    if (item.name == fileName) {
                        item.isLocalExist = true
                        item.path = "$path/${item.name}"
                    }
                }
            }
        }
    }

    private fun isPlainFileName(name: String): Boolean {
        // File(name).name drops any leading directories; for example "a/b.JPG" yields "b.JPG",
        // which differs from the input, so it is rejected.
        return name.isNotEmpty() && name != "." && name != ".." && File(name).name == name
    }

    /**
     * Linear search by header that returns -1 for an empty list or no match; for headers [X, Y], a
     * search for Y returns 1.
     */
    fun getGroupIndex(header: String?, list: ArrayList<AlbumEntity>): Int {
        val size: Int = list.size
        var i = 0
        if (size <= 0) {
            return -1
        }
        while (true) {
            if (list[i].header == header) {
                return i
            }
            if (i + 1 >= size) {
                return -1
            }
            i++
        }
    }

    private fun hideLlDeleteView() {
        // The hide animation is built once and reused. It moves tvDelete 200px down over 250ms and
        // sets it to GONE only when the animation ends, so the slide stays visible.
        if (hideLlDeleteAnimation == null) {
            hideLlDeleteAnimation = TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 200f
            )
            hideLlDeleteAnimation!!.duration = 250
            hideLlDeleteAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation) {

                }

                override fun onAnimationEnd(p0: Animation) {
                    findViewById<TextView>(R.id.tvDelete).visibility = View.GONE
                }

                override fun onAnimationRepeat(p0: Animation) {
                }
            })
        }
        findViewById<TextView>(R.id.tvDelete).startAnimation(hideLlDeleteAnimation)
    }

    private fun showLlDeleteView() {
        // Slides tvDelete up from 200px below to its place; the view is made visible at once, so
        // it animates in.
        val translateAnimation = TranslateAnimation(
            Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 200f, Animation.ABSOLUTE, 0f
        )
        translateAnimation.duration = 250
        findViewById<TextView>(R.id.tvDelete).setAnimation(translateAnimation)
        findViewById<TextView>(R.id.tvDelete).visibility = View.VISIBLE
    }

    private fun getLocalFileName(): Vector<String> {
        val vector = Vector<String>()
        // A missing or unreadable directory gives null from listFiles, which yields an empty
        // vector; every item then stays marked remote.
        val files = File(path).listFiles() ?: return vector
        var i = 0
        val length = files.size - 1
        if (length >= 0) {
            while (true) {
                // Directories are skipped, so only regular file names can match the SD card list.
                if (!files[i].isDirectory) {
                    val fileName = files[i].name
                    vector.add(fileName)
                    Log.e("eee", "文件名 ： $fileName")
                }
                // The loop visits indices 0 through size-1, then stops.
                if (i + 1 > length) {
                    break
                }
                i++
            }
        }
        return vector
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing isStart tells any running download thread to stop once this screen is gone.
        albumAdapter.release()
        if (P2PManager.getInstance().downLoadThread != null) {
            P2PManager.getInstance().downLoadThread.isStart = false
        }
    }
}
