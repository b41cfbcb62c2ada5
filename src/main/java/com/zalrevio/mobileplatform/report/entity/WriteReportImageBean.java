/*
 * Holds the state of one image while a report is being written and uploaded.
 */
package com.zalrevio.mobileplatform.report.entity;

/**
 * 汇报编辑中的一张图片：本地路径、上传后的地址、上传状态与进度(0-100)
 */
public class WriteReportImageBean {
    public String filePath = "";
    public String serverPath = "";
    public int uploadState;
    public int progress;
}
