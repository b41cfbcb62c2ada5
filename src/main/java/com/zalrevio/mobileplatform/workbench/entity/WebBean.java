/*
 * Plain holder of strings for one web link entry, all defaulting to empty.
 */
package com.zalrevio.mobileplatform.workbench.entity;

public class WebBean {
    public String id = "";//标识
    public String name = "";//标题
    public String openUrl = "";//链接
    public String reportIcon = "";
}
