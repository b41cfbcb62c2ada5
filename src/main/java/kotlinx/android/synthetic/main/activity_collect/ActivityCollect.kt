// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_collect.xml.

package kotlinx.android.synthetic.main.activity_collect

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zalrevio.weizhushou.R

/**
 * Every read calls findViewById on the activity again, and nothing is cached.
 */
val Activity.swipeContainer: SmartRefreshLayout get() = findViewById<SmartRefreshLayout>(R.id.swipeContainer)
val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
/**
 * recyclerView and emptyView also exist in other accessor packages, so star-importing two of them
 * makes these names ambiguous.
 */
val Activity.emptyView: TextView get() = findViewById<TextView>(R.id.emptyView)
