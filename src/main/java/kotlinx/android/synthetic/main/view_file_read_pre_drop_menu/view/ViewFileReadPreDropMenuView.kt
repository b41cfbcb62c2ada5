// View accessors as the kotlin-android-extensions plugin generates them for res/layout/view_file_read_pre_drop_menu.xml.

package kotlinx.android.synthetic.main.view_file_read_pre_drop_menu.view

import android.view.View
import android.widget.TextView
import com.zalrevio.weizhushou.R

val View.button_one: TextView get() = findViewById<TextView>(R.id.button_one)
val View.button_two: TextView get() = findViewById<TextView>(R.id.button_two)
