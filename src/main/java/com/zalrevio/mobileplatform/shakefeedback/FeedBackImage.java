/*
 * One grid tile: its kind as a Type value and a local image path.
 */
package com.zalrevio.mobileplatform.shakefeedback;

public class FeedBackImage {
    public int type = ShakeFeedBackPanel.Type.IMAGE.value();
    public String imagePath = "";
}
