package com.zalrevio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * list相关公共操作
 * 
 *
 */
public class ListUtil {
	private static final String TAG = "ListUtil";

	/**
	 * true 为空
	 * 
	 * @param collection
	 * @return
	 */
	public static <T> boolean isEmpty(List<T> collection) {
		return null == collection || collection.size() == 0;
	}

	/**
	 * true 没有越界
	 * 
	 * @param collection
	 * @param index
	 * @return
	 */
	public static <T> boolean isNotOutOfBounds(List<T> collection, int index) {
		return null != collection && index > -1 && index < collection.size();
	}

	/**
	 * 把entiles中内容复制到新建数组中
	 * 
	 * @param entities
	 * @return
	 */
	public static <T> ArrayList<T> copyArrayList(List<T> entities) {
		ArrayList<T> list = new ArrayList<>();
		if (!isEmpty(entities)) {
			list.addAll(entities);
		}
		return list;
	}
}
