package com.zalrevio.mobileplatform.base

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 *
 * RecyclerView 通用 adapter
 *
 * @param layoutResId 子布局id
 *
 * */

abstract class RvAdapter<T>(layoutResId: Int) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId)
