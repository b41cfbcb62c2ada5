/*
 * Holds the workbench tip text and its two images; reset() sets every field back to an empty
 * string.
 */
package com.zalrevio.mobileplatform.workbench.entity;

/**
 * 工作台提示语
 */

public class WorkBenchTip {
    public String text = "";
    public String bgImage = "";
    public String shareImage = "";

    public void reset() {
        text = "";
        bgImage = "";
        shareImage = "";
    }
}
