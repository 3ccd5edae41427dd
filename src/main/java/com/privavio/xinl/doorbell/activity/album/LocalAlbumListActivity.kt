/*
 * Shows the files in MyApplication.localAlbumPath as a three-column grid grouped by last-modified
 * day, opens a photo or video viewer on tap, and lets the user select and delete files.
 * findDataList lists, sorts and groups the files on a background thread, then swaps the groups
 * into albumEntityList on the UI thread. That list is passed to the adapter, so it is changed only
 * there. The title-right button toggles albumAdapter.isSelectState, which decides whether a tap
 * opens a viewer and whether the delete bar shows. Confirming a delete and returning from a viewer
 * both reload the list.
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
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privavio.xinl.doorbell.R
import com.privavio.xinl.doorbell.activity.main.MyApplication
import com.privavio.xinl.doorbell.adapter.AlbumAdapter
import com.privavio.xinl.doorbell.adapter.SectionedSpanSizeLookup
import com.privavio.xinl.doorbell.entity.AlbumEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Vector

class LocalAlbumListActivity : AppCompatActivity() {

    //适配器
    private lateinit var albumAdapter: AlbumAdapter

    //分组数据
    private val albumEntityList = ArrayList<AlbumEntity>()

    //删除按钮 消失的动画效果
    private var hideLlDeleteAnimation: TranslateAnimation? = null

    //弹框
    private var deleteFileDialog: AlertDialog? = null

    // 异步回调
    private val launcherActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 异步回调时刷新数据
        findDataList()
    }

    /**
     * albumAdapter is lateinit; initAdapter assigns it here, and the click listeners and the
     * reload's UI callback read it only later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_album_list)

        initView()
        initOnClick()
        initAdapter()
        findDataList()
    }

    override fun onDestroy() {
        super.onDestroy()
        albumAdapter.release()
    }

    private fun initAdapter() {
        //适配器
        albumAdapter = AlbumAdapter(this@LocalAlbumListActivity, albumEntityList)
        // section indexes albumEntityList (one entry per day) and position indexes that group's
        // list, matching the lookup in turnToOtherActivity.
        albumAdapter.setOnItemClickListener { section, position ->
            // 只有不是选状态才去到其他Activity里面
            if (!albumAdapter.isSelectState) {
                turnToOtherActivity(section, position)
            }
        }
        //设置布局管理器
        val gridLayoutManager = GridLayoutManager(this@LocalAlbumListActivity, 3)
        gridLayoutManager.spanSizeLookup =
            SectionedSpanSizeLookup(albumAdapter, gridLayoutManager)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            gridLayoutManager

        //为RecyclerView设置适配器
        findViewById<RecyclerView>(R.id.recyclerView).adapter = albumAdapter
    }

    // 根据选中的图片将内容传递到其他Activity里面
    private fun turnToOtherActivity(section: Int, position: Int) {
        // 获取相应的bean
        val itemAlbum = albumEntityList[section].list[position]
        val intent = Intent()
        intent.putExtra("path", itemAlbum.path)
        intent.putExtra("name", itemAlbum.name)
        // findDataList sets isPhoto to false only for names ending in ".mp4", so those open
        // VideoActivity and every other file keeps ItemAlbum's default.
        if (itemAlbum.isPhoto) {
            intent.setClass(this@LocalAlbumListActivity, PhotoActivity::class.java)
        } else {
            intent.setClass(this@LocalAlbumListActivity, VideoActivity::class.java)
        }
        // The launcher's callback ignores the result and always calls findDataList, so the grid is
        // rebuilt whenever the viewer returns.
        launcherActivity.launch(intent)
    }

    // 初始化点击事件
    private fun initOnClick() {
        // 点击删除按钮事件
        findViewById<ImageView>(R.id.ivTitleRight).setOnClickListener {
            // Selection flags are cleared when entering and when leaving select mode, so each
            // selection round starts with nothing chosen.
            albumAdapter.isSelectState = !albumAdapter.isSelectState
            albumEntityList.forEach {
                it.list.forEach { item ->
                    item.isSelect = false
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

        // 执行删除按钮事件
        findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            deleteSelectFile()
        }

        // 返回按钮事件
        findViewById<ImageView>(R.id.ivTitleLeft).setOnClickListener {
            finish()
        }
    }

    // 删除被选中的文件
    private fun deleteSelectFile() {
        // 循环遍历所有的项 判断是否有选中的选项
        var isSelectFile = false
        // return@forEach ends only the current lambda call, not the loops, so the scan still
        // visits the remaining items; isSelectFile stays true once any selected item is seen.
        albumEntityList.forEach {
            it.list.forEach { item ->
                if (item.isSelect) {
                    isSelectFile = true
                    return@forEach
                }
            }
            if (isSelectFile) {
                return@forEach
            }
        }

        if (isSelectFile) {
            showDeleteDialog()
        } else {
            Toast.makeText(
                this@LocalAlbumListActivity,
                R.string.pleaseSelectTheFileToDelete,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun showDeleteDialog() {
        // The dialog and its listeners are built once and reused; the confirm listener reads
        // albumEntityList when clicked, so it acts on the selection current at that moment.
        if (deleteFileDialog == null) {
            val inflate: View =
                LayoutInflater.from(this@LocalAlbumListActivity)
                    .inflate(R.layout.dialog_delete_file, null)
            inflate.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                deleteFileDialog!!.dismiss()
            }

            // 确认按钮事件
            inflate.findViewById<Button>(R.id.btnConfirm).setOnClickListener {
                //删除所有选中的文件
                for (album in albumEntityList) {
                    album.list.forEach {
                        if (it.isSelect) {
                            // Only the files on disk are removed here; the entries leave the grid
                            // when findDataList rebuilds the groups.
                            File(it.path).delete()
                        }
                    }
                }

                Toast.makeText(
                    this@LocalAlbumListActivity,
                    R.string.deleteSuccess,
                    Toast.LENGTH_SHORT
                ).show()
                // This restores the non-select state by hand. The items' isSelect flags are not
                // cleared because the reload creates fresh ItemAlbum objects.
                findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
                hideLlDeleteView()
                albumAdapter.isSelectState = false
                deleteFileDialog!!.dismiss()
                findDataList()
            }

            deleteFileDialog = AlertDialog.Builder(this@LocalAlbumListActivity)
                .setView(inflate)
                .setCancelable(true)
                .create()
        }
        deleteFileDialog!!.show()
        // Sizing and the transparent background are applied after show() on every show.
        setDialogParams(deleteFileDialog!!)
    }

    private fun setDialogParams(alertDialog: AlertDialog) {
        val win = alertDialog.window!!
        win.setBackgroundDrawableResource(android.R.color.transparent)
        val lp = win.attributes
        // The dialog size is given in dp; at a density of 2.625, 340 dp becomes 893 px.
        lp.width =dip2px(340f)
        lp.height = dip2px(360f)
        win.attributes = lp
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 340 × 2.625 =
        // 892.5, plus 0.5 gives 893.0, which becomes 893.
        return (dpValue * scale + 0.5f).toInt()
    }


    private fun hideLlDeleteView() {
        if (hideLlDeleteAnimation == null) {
            // The bar slides 200 px down from its place (absolute pixels, no x movement) over 250
            // ms. The animation is created once and reused.
            hideLlDeleteAnimation = TranslateAnimation(
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 200.0f
            )
            hideLlDeleteAnimation!!.duration = 250L

            hideLlDeleteAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    // The bar stays on screen while it slides and is only made GONE when the slide
                    // ends.
                    findViewById<TextView>(R.id.tvDelete).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
        }
        findViewById<TextView>(R.id.tvDelete).startAnimation(hideLlDeleteAnimation)
    }

    private fun showLlDeleteView() {
        // The bar starts 200 px below its place and slides up over 250 ms. A new animation is
        // built on each show, and the view is made visible at once.
        val animation = TranslateAnimation(
            Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
            Animation.ABSOLUTE, 200.0f, Animation.ABSOLUTE, 0.0f
        )
        animation.duration = 250L
        findViewById<TextView>(R.id.tvDelete).setAnimation(animation)
        findViewById<TextView>(R.id.tvDelete).visibility = View.VISIBLE
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.local_album)
        findViewById<ImageView>(R.id.ivTitleLeft).setImageResource(R.drawable.home_btn_back)
        findViewById<ImageView>(R.id.ivTitleRight).setImageResource(R.drawable.album_brn_delete)
    }

    //处理每个文件
    private fun findDataList() {
        // Listing, sorting and grouping run off the main thread into this reload's own list;
        // albumEntityList, which the adapter reads, and the views are only changed inside
        // runOnUiThread, so an overlapping reload cannot mix its groups into this one.
        Thread {
            //文件夹路径
            val vector = getFileName(MyApplication.localAlbumPath)
            // When no files are found, only the visibility changes; albumEntityList keeps whatever
            // groups it held before.
            if (vector.isEmpty()) {
                runOnUiThread {
                    // 没有文件时显示空视图
                    findViewById<ImageView>(R.id.ivEmpty).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                }
                return@Thread
            }
            // Every name must contain a "." with a whole number before its first dot; otherwise
            // substring or toLong throws on this background thread.
            bubbleSort(vector)

            val newList = ArrayList<AlbumEntity>()

            //将所有文件放到分组数据中
            for (item in vector) {
                val albumEntity = AlbumEntity()
                val itemAlbum = AlbumEntity.ItemAlbum()

                //封装实体类
                val format = SimpleDateFormat("yyyy/MM/dd")
                val path = MyApplication.localAlbumPath + "/" + item
                val file = File(path)
                // A file removed between listing and this check is skipped and gets no group.
                if (file.exists()) {
                    // 获取文件的最后修改时间
                    albumEntity.header = format.format(Date(file.lastModified()))
                    itemAlbum.name = item
                    // The match is case-sensitive, so only a lowercase ".mp4" counts as video.
                    if (item.endsWith(".mp4")) {
                        itemAlbum.isPhoto = false
                    }
                    itemAlbum.path = path
                    itemAlbum.isLocalExist = true

                    //将数据放入属于自己的分组中
                    val groupIndex = getGroupIndex(albumEntity.header, newList)
                    if (groupIndex >= 0) {
                        newList[groupIndex].list.add(itemAlbum)
                    } else {
                        albumEntity.list.add(itemAlbum)
                        newList.add(albumEntity)
                    }
                }
            }
            //当全部文件查找完毕  刷新Adapter
            runOnUiThread {
                albumEntityList.clear()
                albumEntityList.addAll(newList)
                findViewById<ImageView>(R.id.ivEmpty).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                albumAdapter.notifyDataSetChanged()
            }
        }.start()
    }

    //获取所有文件
    private fun getFileName(fileAbsolutePath: String): Vector<String> {
        val vectorFile = Vector<String>()

        //文件夹对象
        val fileDir = File(fileAbsolutePath)
        // listFiles returns null when the path is not a readable directory; the empty vector then
        // leads findDataList to show the empty view.
        val files = fileDir.listFiles() ?: return vectorFile
        for (i in files.indices) {
            // Subdirectories are skipped. The order from listFiles is not relied on because
            // bubbleSort reorders the names.
            if (!files[i].isDirectory) {
                val fileName = files[i].name
                vectorFile.add(fileName)
                Log.e("eee", "文件名 ： $fileName")
            }
        }
        return vectorFile
    }

    //按文件名中"."之前的数字从大到小排序
    private fun bubbleSort(vector: Vector<String>) {
        // Sorts in place, largest number first, and stops after a pass with no swaps. For example,
        // ["5.jpg", "12.mp4", "9.jpg"]: the first pass swaps twice, giving [12, 9, 5]; the second
        // pass swaps nothing and returns. Comparing numbers puts 12 before 9, where comparing
        // strings would not.
        for (i in 0 until vector.size - 1) {
            var flag = false
            for (j in 0 until vector.size - 1 - i) {
                // indexOf finds the first dot, so "12.5.jpg" sorts as 12.
                if (vector[j].substring(0, vector[j].indexOf(".")).toLong() <
                    vector[j + 1].substring(0, vector[j + 1].indexOf(".")).toLong()
                ) {
                    val temp = vector[j]
                    vector[j] = vector[j + 1]
                    vector[j + 1] = temp
                    flag = true
                }
            }
            if (!flag) {
                return
            }
        }
    }

    // 判断这个标题是否存在
    private fun getGroupIndex(header: String, list: ArrayList<AlbumEntity>): Int {
        // This is a linear search by exact header text; it returns -1 when no group has that
        // header, which tells the caller to start a new group.
        val size = list.size
        if (size > 0) {
            for ((index, item) in list.withIndex()) {
                if (item.header == header) {
                    return index
                }
            }
        }
        return -1
    }
}
