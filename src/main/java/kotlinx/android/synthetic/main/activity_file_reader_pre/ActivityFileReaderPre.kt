// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_file_reader_pre.xml.

package kotlinx.android.synthetic.main.activity_file_reader_pre

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.FileReaderView

/**
 * Available on any Activity. Before setContentView, or on another layout without this id, the
 * lookup finds no view.
 */
val Activity.fileReader: FileReaderView get() = findViewById<FileReaderView>(R.id.fileReader)
/**
 * The declared type is not checked against the layout. A view of another class under this id fails
 * with ClassCastException when read.
 */
val Activity.operateView: LinearLayout get() = findViewById<LinearLayout>(R.id.operateView)
val Activity.fileIcon: ImageView get() = findViewById<ImageView>(R.id.fileIcon)
val Activity.tv_fileName: TextView get() = findViewById<TextView>(R.id.tv_fileName)
val Activity.fileSize: TextView get() = findViewById<TextView>(R.id.fileSize)
val Activity.progressLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.progressLayout)
val Activity.downloadTip: TextView get() = findViewById<TextView>(R.id.downloadTip)
/**
 * Each read searches the activity's hierarchy again. If an id repeats, the first match found is
 * returned.
 */
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)
val Activity.cancel: TextView get() = findViewById<TextView>(R.id.cancel)
val Activity.startDownload: Button get() = findViewById<Button>(R.id.startDownload)
val Activity.otherAppOpen: Button get() = findViewById<Button>(R.id.otherAppOpen)
