/*
 * Pairs a tab's text resource id with an integer type, both public.
 */
package com.viewpagerindicator;

public class TabItemData {

  public int textId;

  public int type;

  public TabItemData(int textId, int type) {
    this.textId = textId;
    this.type = type;
  }

}
