// View accessors as the kotlin-android-extensions plugin generates them for res/layout/activity_guide.xml.

package kotlinx.android.synthetic.main.activity_guide

import android.app.Activity
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.zalrevio.weizhushou.R
import com.zalrevio.widget.DotPagerIndicator

/**
 * Each read calls findViewById again, with no caching, and the getter has a non-null type, so read
 * it only after setContentView loads a layout holding this id.
 */
val Activity.poi_fragments_viewpager: ViewPager get() = findViewById<ViewPager>(R.id.poi_fragments_viewpager)
val Activity.bannerDotIndicator: DotPagerIndicator get() = findViewById<DotPagerIndicator>(R.id.bannerDotIndicator)
/**
 * Same lookup for the button.
 */
val Activity.let_go: Button get() = findViewById<Button>(R.id.let_go)
