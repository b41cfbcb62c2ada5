/*
 * Declares the operations through which a screen's header bar can be driven: showing the head
 * view, setting its title by text or id, and setting its background colour or resource. It also
 * covers the left area's visibility, label and click listener, and the second right-hand item's
 * text, colour, background, enabled state and click listener. EMPTY_INSTANCE implements all
 * eighteen methods as empty bodies, so a caller holding it can invoke any setter without a null
 * check.
 */
package com.zalrevio.mobileplatform.activity;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ActivityCallback {

    void visibleHeadView();

    void setTitleVisibility(int view);

    /**
     * The String and int overloads of setTitle, setRightTwoContent and setRightTwoBackground let
     * callers pass either a ready value or an int id; the int form's meaning is left to each
     * implementation.
     */
    void setTitle(String title);

    void setTitle(int id);

    void setHeadViewVisibility(int visibility);

    void setHeadBackgroudColor(int color);

    void setHeadBackgroundResource(int resId);

    void setLeftLayoutVisibility(int visibility);

    void setLeftOnClickListener(View.OnClickListener onLeftClickListener);

    void setLeftLabelVisibility(int visibility);

    void setRightTwoLayoutClickListener(View.OnClickListener onClickListener);

    void setRightTwoVisibility(int visibility);

    void setRightTwoContent(String content);

    void setRightTwoContent(int content);

    void setRightTwoTextColor(int color);

    void setRightTwoBackground(Drawable background);

    void setRightTwoBackground(int resId);

    void setRightTwoEnable(boolean enable);

    /**
     * Interface fields are implicitly public static final, so this one shared no-op object is
     * available as ActivityCallback.EMPTY_INSTANCE.
     */
    ActivityCallback EMPTY_INSTANCE = new ActivityCallback() {
        @Override
        public void visibleHeadView() {

        }

        @Override
        public void setTitleVisibility(int view) {

        }

        @Override
        public void setTitle(String title) {

        }

        @Override
        public void setTitle(int id) {

        }

        @Override
        public void setHeadViewVisibility(int visibility) {

        }

        @Override
        public void setHeadBackgroudColor(int color) {

        }

        @Override
        public void setHeadBackgroundResource(int resId) {

        }

        @Override
        public void setLeftLayoutVisibility(int visibility) {

        }

        @Override
        public void setLeftOnClickListener(View.OnClickListener onLeftClickListener) {

        }

        @Override
        public void setLeftLabelVisibility(int visibility) {

        }

        @Override
        public void setRightTwoLayoutClickListener(View.OnClickListener onClickListener) {

        }

        @Override
        public void setRightTwoVisibility(int visibility) {

        }

        @Override
        public void setRightTwoContent(String content) {

        }

        @Override
        public void setRightTwoContent(int content) {

        }

        @Override
        public void setRightTwoTextColor(int color) {

        }

        @Override
        public void setRightTwoBackground(Drawable background) {

        }

        @Override
        public void setRightTwoBackground(int resId) {

        }

        @Override
        public void setRightTwoEnable(boolean enable) {

        }
    };
}
