/*
 * Shows a two-wheel picker: the left wheel lists the map's group keys and the right wheel lists
 * the selected group's modules. Selecting a group replaces the right wheel's items by looking up
 * the key at that index. Submitting reports "group-module", or only the group when no module is
 * found. setData must fill the map before submit, because onSubmit indexes its key list.
 */
package com.zalrevio.pickview

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.zalrevio.mobileplatform.theme.ThemeUtils
import com.zalrevio.weizhushou.R

class ModulePicker(activity: Activity) : WheelPicker(activity) {
    var onSubmitListener: ((String) -> Unit)? = null
    /**
     * mutableMapOf keeps insertion order, so a left-wheel position is also an index into
     * keys.toList().
     */
    internal val data: MutableMap<String, List<String>?> = mutableMapOf()
    private val groupWheelView by lazy {
        createWheelView().apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                WRAP_CONTENT, 1f
            )
            // 切换分组时刷新右侧模块列表
            onItemSelectListener = WheelView.OnItemSelectListener {
                // A group whose list is null shows a single "-" placeholder.
                contentWheelView.items = data[data.keys.toList()[it]] ?: listOf("-")
            }
        }
    }
    internal val contentWheelView by lazy {
        createWheelView().apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                WRAP_CONTENT, 1f
            )
        }
    }

    init {
        titleText = "选择应用模块"
        topLineVisible = false
        cancelTextColor = Color.parseColor("#969799")
        submitTextColor = ThemeUtils.sPrimaryColor
        textColor = ContextCompat.getColor(activity, R.color.main_text_color)
        labelTextColor = ContextCompat.getColor(activity, R.color.main_text_color)
        dividerVisible = false
    }

    /**
     * Both wheels have width 0 and weight 1, so they share the row equally.
     */
    override fun makeCenterView() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        addView(groupWheelView)
        addView(contentWheelView)
    }

    override fun onSubmit() {
        // An empty map makes this index lookup throw. Example: group "A" with ["x","y"] and right
        // index 1 gives "A-y".
        var selectedItem = data.keys.toList()[groupWheelView.selectedIndex]
        val selectedItem2 = data[selectedItem]?.getOrNull(contentWheelView.selectedIndex)
        // A null list with the "-" placeholder, or an empty list, gives a null module, so only "A"
        // is sent.
        if (!selectedItem2.isNullOrEmpty()) selectedItem += "-$selectedItem2"
        onSubmitListener?.invoke(selectedItem)
    }

    fun setData(from: Map<String, List<String>?>) {
        data.clear()
        data.putAll(from)
        groupWheelView.items = data.keys.toList()
        // Starts the right wheel with the first group's list, falling back to "-" when that list
        // is null or the map is empty.
        contentWheelView.items = data.values.firstOrNull() ?: listOf("-")
    }
}
