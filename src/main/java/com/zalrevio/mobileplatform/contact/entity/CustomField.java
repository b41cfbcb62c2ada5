package com.zalrevio.mobileplatform.contact.entity;

/**
 * <p>
 * Description 人员详情页自定义字段列表展示数据
 *
 */
public class CustomField {

    // 字段名称
    public String label = "";
    // 字段值
    public String value = "";
    // Y:展示搜索入口，N:不展示，可为空（为空展示）
    public String supportSearch = "";
    // Y:展示电话入口，N:不展示，可为空（为空展示）
    public String supportCall = "";

}
