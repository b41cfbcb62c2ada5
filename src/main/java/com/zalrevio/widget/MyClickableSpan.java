/*
 * A ClickableSpan whose text color and click action both come from a MySpanInterface set after
 * construction. With no interface set, the span keeps the default link styling and clicks do
 * nothing.
 */
package com.zalrevio.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class MyClickableSpan extends ClickableSpan {
    String string;
    Context context;
    MySpanInterface mySpanInterface;

    public MyClickableSpan(String string, Context context) {
        this.string = string;
        this.context = context;
    }

    public void setInterface(MySpanInterface mySpanInterface) {
        this.mySpanInterface = mySpanInterface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // When an interface is present, the text takes its color and loses the underline and the
        // shadow.
        if (mySpanInterface != null) {
            ds.setColor(mySpanInterface.getColor());
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
        }
    }

    @Override

    public void onClick(View widget) {
        if (mySpanInterface != null) {
            mySpanInterface.onClick();
        }
    }

    public interface MySpanInterface {
        void onClick();

        int getColor();
    }
}
