// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_report_detail.xml.

package kotlinx.android.synthetic.main.activity_report_detail

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalrevio.weizhushou.R

/**
 * Reading this before setContentView finds no view, and every later read repeats the lookup.
 */
val Activity.detailPage: ViewPager get() = findViewById<ViewPager>(R.id.detailPage)
/**
 * The name clashes with the emptyView accessor for activity_collect, so using both needs an import
 * alias.
 */
val Activity.emptyView: TextView get() = findViewById<TextView>(R.id.emptyView)
val Activity.httpErrorView: TextView get() = findViewById<TextView>(R.id.httpErrorView)
val Activity.bottomLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.bottomLayout)
val Activity.previousLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.previousLayout)
val Activity.previousLabel: TextView get() = findViewById<TextView>(R.id.previousLabel)
/**
 * The bottom bar's layouts and labels are four separate lookups, each through the activity's whole
 * hierarchy.
 */
val Activity.nextLayout: LinearLayout get() = findViewById<LinearLayout>(R.id.nextLayout)
val Activity.nextLabel: TextView get() = findViewById<TextView>(R.id.nextLabel)
