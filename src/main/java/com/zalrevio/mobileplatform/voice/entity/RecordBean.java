/*
 * Holds one recording entry: a local id, a recording time kept as text, and a total duration; all
 * three are set in the constructor and exposed through plain getters and setters.
 */
package com.zalrevio.mobileplatform.voice.entity;

public class RecordBean {

	/**
	 * 本地id
	 */
	private String localId = "";
	/**
	 * 录音时间
	 */
	private String recordTime = "";
	/**
	 * 总时长
	 */
	private int totalTime = 0;

	public RecordBean(String localId, String recordTime, int totalTime) {
		this.localId = localId;
		this.recordTime = recordTime;
		this.totalTime = totalTime;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

}
