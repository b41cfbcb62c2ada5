/*
 * Holds the workbench's show/hide flag for the frequently-used entry section; reset restores it to
 * visible.
 */
package com.zalrevio.mobileplatform.workbench.entity

/**
 * 工作台配置
 */
class WorkBenchConfig(
    /**
     * 常用入口是否显示，1为显示，0为隐藏
     */
    var oftenUseVisibility: Int = OF_VISIBLE
) {

    fun reset() {
        oftenUseVisibility = OF_VISIBLE
    }

    companion object {
        const val OF_GONE = 0
        const val OF_VISIBLE = 1
    }
}
