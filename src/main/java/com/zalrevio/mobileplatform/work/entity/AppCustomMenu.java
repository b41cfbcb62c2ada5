/*
 * Tree node of an app's custom menu. Sub menus sit in child, which starts as an empty list, so a
 * leaf can be walked without a null check unless setChild stores null. sequence defaults to 0, and
 * this class never sorts by it.
 */
package com.zalrevio.mobileplatform.work.entity;

import java.util.ArrayList;

/**
 * 应用自定义菜单，对应 get-custom-menu 的 list 项，child 为 _child 子菜单
 */
public class AppCustomMenu {
    private String id = "";
    private String name = "";
    private int sequence;
    private String url = "";
    private String menuCode = "";
    private ArrayList<AppCustomMenu> child = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public void setMenuCode(String menuCode) {
        this.menuCode = menuCode;
    }

    public ArrayList<AppCustomMenu> getChild() {
        return child;
    }

    public void setChild(ArrayList<AppCustomMenu> child) {
        this.child = child;
    }
}
