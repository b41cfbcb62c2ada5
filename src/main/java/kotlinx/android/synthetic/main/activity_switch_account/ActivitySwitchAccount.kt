// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_switch_account.xml.

package kotlinx.android.synthetic.main.activity_switch_account

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.weizhushou.R

/**
 * The view is looked up anew on each read, from the activity's current content.
 */
val Activity.tip: TextView get() = findViewById<TextView>(R.id.tip)
/**
 * The name clashes with the recyclerView accessor for activity_collect, so using both needs an
 * import alias.
 */
val Activity.recyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerView)
val Activity.unBind: TextView get() = findViewById<TextView>(R.id.unBind)
