/*
 * Plain holder for a shared link's title, icon, description and open address, matching the JSON
 * shape shown below.
 */
package com.zalrevio.mobileplatform.im.entity;

/**
 *      {
 *          "title":"标题",
 *          "icon":"链接",
 *          "description":"描述",
 *          "openUrl":"打开地址"
 *      }
 */

public class MysoftShareMessage {
    public String title = "";
    public String icon = "";
    public String description = "";
    public String openUrl = "";
}
