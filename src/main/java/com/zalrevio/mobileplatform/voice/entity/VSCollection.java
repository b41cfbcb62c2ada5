/*
 * Keeps voice search results in one lazily created singleton that is reached only through static
 * accessors. Local contacts and message results are flat lists, while server contacts and app
 * results are lists of groups, each group a list of records. A single-group list holds the records
 * of a one-group query, and segmentation output is kept as a JSON object plus the person names
 * taken from it. Each getter recreates its list if it is null, so callers get a non-null list that
 * they mutate directly. reset() empties every list and replaces the segmentation object with an
 * empty one.
 */
package com.zalrevio.mobileplatform.voice.entity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 语音搜索结果集合
 * 
 */
public class VSCollection {

	private static VSCollection instance;
	/**
	 * 本地通讯录
	 */
	private ArrayList<VSBase> localContact = new ArrayList<VSBase>();
	/**
	 * 服务端通讯录
	 */
	private ArrayList<ArrayList<VSBase>> serverContact = new ArrayList<ArrayList<VSBase>>();
	/**
	 * 应用搜索结果
	 */
	private ArrayList<ArrayList<VSBase>> appResult = new ArrayList<ArrayList<VSBase>>();
	/**
	 * 消息搜索结果
	 */
	private ArrayList<VSBase> msgResult = new ArrayList<VSBase>();
	/**
	 * 单条查询结果
	 */
	private ArrayList<VSBase> singeGroup = new ArrayList<VSBase>();
	/**
	 * 分组集合
	 */
	private ArrayList<VSGroup> vsGroup = new ArrayList<VSGroup>();
	/**
	 * 分词解析结果
	 */
	private JSONObject fenCiObj;
	/**
	 * 分词解析结果-人名
	 */
	private ArrayList<String> fenCiPer = new ArrayList<String>();

	private VSCollection() {
	}

	/**
	 * Locking on the class makes concurrent first calls share a single instance.
	 */
	private static VSCollection getInstance() {
		synchronized (VSCollection.class) {
			if (null == instance) {
				instance = new VSCollection();
			}
			return instance;
		}
	}

	public static ArrayList<VSBase> getLocalContact() {
		if (null == getInstance().localContact) {
			getInstance().localContact = new ArrayList<VSBase>();
		}
		return getInstance().localContact;
	}

	public static ArrayList<ArrayList<VSBase>> getServerContact() {
		if (null == getInstance().serverContact) {
			getInstance().serverContact = new ArrayList<ArrayList<VSBase>>();
		}
		return getInstance().serverContact;
	}

	public static ArrayList<ArrayList<VSBase>> getAppResult() {
		if (null == getInstance().appResult) {
			getInstance().appResult = new ArrayList<ArrayList<VSBase>>();
		}
		return getInstance().appResult;
	}

	public static ArrayList<VSBase> getMsgResult() {
		if (null == getInstance().msgResult) {
			getInstance().msgResult = new ArrayList<VSBase>();
		}
		return getInstance().msgResult;
	}

	public static ArrayList<VSBase> getSingeGroup() {
		if (null == getInstance().singeGroup) {
			getInstance().singeGroup = new ArrayList<VSBase>();
		}
		return getInstance().singeGroup;
	}

	/**
	 * A null argument is replaced by an empty JSONObject, so reset() leaves an empty object in
	 * place rather than null.
	 */
	public static void setFenCiObj(JSONObject fenCiObj) {
		if (null == fenCiObj) {
			fenCiObj = new JSONObject();
		}
		getInstance().fenCiObj = fenCiObj;
	}

	public static ArrayList<String> getFenCiPer() {
		if (null == getInstance().fenCiPer) {
			getInstance().fenCiPer = new ArrayList<String>();
		}
		return getInstance().fenCiPer;
	}

	public static ArrayList<VSGroup> getVsGroup() {
		if (null == getInstance().vsGroup) {
			getInstance().vsGroup = new ArrayList<VSGroup>();
		}
		return getInstance().vsGroup;
	}

	public static void reset() {
		getLocalContact().clear();
		getServerContact().clear();
		getAppResult().clear();
		getMsgResult().clear();
		setFenCiObj(null);
		getFenCiPer().clear();
		getSingeGroup().clear();
		getVsGroup().clear();
	}

}
