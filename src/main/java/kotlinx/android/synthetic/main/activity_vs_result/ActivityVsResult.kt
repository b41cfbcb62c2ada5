// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_vs_result.xml.

package kotlinx.android.synthetic.main.activity_vs_result

import android.app.Activity
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.zalrevio.weizhushou.R

/**
 * Every accessor here repeats findViewById on each read and finds nothing before setContentView.
 */
val Activity.layout_more: LinearLayout get() = findViewById<LinearLayout>(R.id.layout_more)
val Activity.back_to_main: TextView get() = findViewById<TextView>(R.id.back_to_main)
val Activity.loadProgress: ProgressBar get() = findViewById<ProgressBar>(R.id.loadProgress)
val Activity.emptyTip: TextView get() = findViewById<TextView>(R.id.emptyTip)
/**
 * Declared as ExpandableListView, so a plain ListView under this id fails with ClassCastException
 * when read.
 */
val Activity.listView: ExpandableListView get() = findViewById<ExpandableListView>(R.id.listView)
