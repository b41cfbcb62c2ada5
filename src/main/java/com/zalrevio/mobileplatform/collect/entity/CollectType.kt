package com.zalrevio.mobileplatform.collect.entity

/**
 * 前端定义收藏类型
 * LINK 网页
 * */
enum class CollectType {
    /**
     * The only collect type defined for the front end.
     */
    LINK
}
