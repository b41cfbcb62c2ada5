/*
 * Builds one page-indicator tab from an inflated layout that holds a text view, a badge and an
 * icon. initView inflates the layout once and caches the three child views, so every setter
 * afterward forwards to one of them. Callers set the label by resource id, pick an icon pair by
 * tab position, and control the badge's count, visibility and layout params.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrevio.mobileplatform.theme.ThemeUtils;
import com.zalrevio.util.BadgeUtil;
import com.zalrevio.weizhushou.R;
import com.zalrevio.widget.LangTextView;

public class TabItemView extends LinearLayout {

  private View tabItemView;

  private LangTextView text;

  private TextView badge;

  private ImageView tabIcon;

  public TabItemView(Context context) {
    super(context);
    initView(context);
  }

  public TabItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  private void initView(Context context) {
    // Inflated without a parent, so the layout params from the XML root are dropped, and the
    // params given to addView set its size.
    tabItemView = LayoutInflater.from(context).inflate(R.layout.view_textview_badge, null);
    // Zero width with weight 1 lets the inflated layout fill this LinearLayout's width.
    this.addView(tabItemView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    text = (LangTextView) tabItemView.findViewById(androidx.media.R.id.text);
    badge = (TextView) tabItemView.findViewById(R.id.badge);
    tabIcon = (ImageView) tabItemView.findViewById(R.id.tabIcon);
  }

  public void setPageIndicatorText(int id) {
    text.setTextById(id);
  }


  public void setBadgeLayoutParams(RelativeLayout.LayoutParams layoutParams) {
    badge.setLayoutParams(layoutParams);
  }

  /**
   * The cast expects the badge's parent in the inflated layout to be a RelativeLayout. Callers can
   * adjust the returned params and hand them back through setBadgeLayoutParams.
   */
  public RelativeLayout.LayoutParams getBadgeLayoutParams() {
    return (RelativeLayout.LayoutParams) badge.getLayoutParams();
  }


  public void setPageIndicatorType(int position) {
    // contact icons unless another tab matches
    int uncheckIconRes = R.drawable.ic_svg_main_contact_uncheck;
    int checkIconRes = R.drawable.ic_svg_main_contact_checked;
    // Position 2 and any unknown position keep the contact pair. For example, position 3 swaps in
    // the mine icons, while position 7 still shows the contact icons.
    switch (position) {
      //首页-消息
      case 0:
        checkIconRes = R.drawable.ic_svg_main_msg_checked;
        uncheckIconRes = R.drawable.ic_svg_main_msg_uncheck;
        break;
      //首页-应用
      case 1:
        checkIconRes = R.drawable.ic_svg_main_app_checked;
        uncheckIconRes = R.drawable.ic_svg_main_app_uncheck;
        break;
      case 2:
        break;
      //我的
      case 3:
        checkIconRes = R.drawable.ic_svg_main_mine_checked;
        uncheckIconRes = R.drawable.ic_svg_main_mine_uncheck;
        break;
      default:
        break;
    }

    // Both resources go to ThemeUtils, and the single drawable it returns is set on the icon.
    tabIcon.setImageDrawable(ThemeUtils
        .getInstance()
        .getSvgDrawableSelect(checkIconRes, uncheckIconRes));
  }

  public void setBadgeText(int unreadNum) {
    // BadgeUtil formats the count into the badge view. Showing or hiding the badge is left to
    // setBadgeVisibility.
    BadgeUtil.setMsgCountStyle(getContext(), badge, unreadNum);
  }

  public void setBadgeVisibility(int visibility) {
    badge.setVisibility(visibility);
  }

  public void setTypeface(Typeface typeface) {
    // Changes only the label's typeface, not the badge's.
    text.setTypeface(typeface);
  }

  public void setTabTextColor(int textColor) {
    text.setTextColor(textColor);
  }


}
