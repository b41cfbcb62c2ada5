/*
 * Static helpers that read a recognised voice message. They check whether it asks for a phone
 * call, which single relative-time word it contains, and which app codes its keywords point to.
 * compareTime then tests whether a timestamp falls in the period that such a time word names,
 * measured from the device clock at call time. The only shared state is the keyword tables, which
 * the static block fills once.
 */
package com.zalrevio.mobileplatform.voice.util;

import android.text.TextUtils;

import com.zalrevio.common.util.StringUtils;
import com.zalrevio.mobileplatform.voice.entity.TimeText;
import com.zalrevio.mobileplatform.voice.entity.VSCollection;
import com.zalrevio.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class VoiceSearchUtil {
	
	/**
	 * Keywords that, found anywhere in the message, mark it as a call request.
	 */
	private final static String [] CALL = {"呼叫", "打电话"};
	private final static String [] APP_SP = { "待办", "流程","审批"};
	private final static String [] APP_JX = { "简讯"};
	/**
	 * Maps an app code to its trigger keywords. Because this is a HashMap, checkApp returns the
	 * codes in no fixed order.
	 */
	private final static HashMap<String, String []> APP_MAP = new HashMap<String, String []>(); 
	static{
		APP_MAP.put("3021", APP_JX);
		APP_MAP.put("3022", APP_SP);
	}

	
	/**
	 * Stops at the first keyword found. A null or empty message gives false.
	 */
	public static boolean haveCallAction(String message) {
		boolean result = false;
		if (!TextUtils.isEmpty(message)) {
			for (int i = 0; i < CALL.length; i++) {
				if (message.contains(StringUtils.getNoneNullString(CALL[i]))) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Collects every time word the message contains, but returns one only when exactly one
	 * matched. For example, a message naming both yesterday and today gives an empty string, as
	 * does a message naming none.
	 */
	public static String checkTime(String message){
		ArrayList<String> timeList = new ArrayList<String>();
		if(!TextUtils.isEmpty(message)){
			if(message.contains(TimeText.THE_DAY_BEFORE_YESTERDAY.value())){
				timeList.add(TimeText.THE_DAY_BEFORE_YESTERDAY.value());
			}
			if(message.contains(TimeText.YESTERDAY.value())){
				timeList.add(TimeText.YESTERDAY.value());
			}
			if(message.contains(TimeText.TODAY.value())){
				timeList.add(TimeText.TODAY.value());
			}
			if(message.contains(TimeText.THIS_WEEK.value())){
				timeList.add(TimeText.THIS_WEEK.value());
			}
			if(message.contains(TimeText.LAST_WEEK.value())){
				timeList.add(TimeText.LAST_WEEK.value());
			}
			if(message.contains(TimeText.THIS_MONTH.value())){
				timeList.add(TimeText.THIS_MONTH.value());
			}
		}
		if(timeList.size()==1){
			return timeList.get(0);
		}
		return "";
	}
	
	public static boolean compareTime(String todo, String time){
		boolean result = false;
		if(!TextUtils.isEmpty(todo) && !TextUtils.isEmpty(time)){
			Date date = new Date(System.currentTimeMillis());
			Calendar todayCal = Calendar.getInstance();
			todayCal.setTime(date);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cc = Calendar.getInstance();
			try {
				// If parsing fails, the item matches no time word.
				Date tt = formatter.parse(DateUtil.preProcessTime(time));
				cc.setTime(tt);
			} catch (Exception e) {
				return false;
			}
			if(todo.equalsIgnoreCase(TimeText.THE_DAY_BEFORE_YESTERDAY.value())){
				// shift works on a clone, so todayCal stays the current day for every branch.
				result = sameDay(shift(todayCal, Calendar.DAY_OF_YEAR, -2), cc);
			}else if(todo.equalsIgnoreCase(TimeText.YESTERDAY.value())){
				result = sameDay(shift(todayCal, Calendar.DAY_OF_YEAR, -1), cc);
			}else if(todo.equalsIgnoreCase(TimeText.TODAY.value())){
				result = sameDay(todayCal, cc);
			}else if(todo.equalsIgnoreCase(TimeText.THIS_WEEK.value())){
				// Two dates fall in the same week when their week-start days are equal. The week
				// start follows the default locale's first day of the week.
				result = sameDay(weekStart(todayCal), weekStart(cc));
			}else if(todo.equalsIgnoreCase(TimeText.LAST_WEEK.value())){
				result = sameDay(weekStart(shift(todayCal, Calendar.WEEK_OF_YEAR, -1)), weekStart(cc));
			}else if(todo.equalsIgnoreCase(TimeText.THIS_MONTH.value())){
				// The year is compared too, so the same month in another year does not match.
				result = todayCal.get(Calendar.YEAR) == cc.get(Calendar.YEAR)
						&& todayCal.get(Calendar.MONTH) == cc.get(Calendar.MONTH);
			}
		}
		return result;
	}

	/**
	 * Compares calendar days only and ignores the time of day.
	 */
	private static boolean sameDay(Calendar a, Calendar b){
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Clones first so the caller's Calendar is never changed.
	 */
	private static Calendar shift(Calendar cal, int field, int amount){
		Calendar c = (Calendar) cal.clone();
		c.add(field, amount);
		return c;
	}

	private static Calendar weekStart(Calendar cal){
		// Days back to the week's first day. The +7 keeps the value non-negative. Sunday-first
		// (first=1), Wednesday (4): (4-1+7)%7=3, so it goes back three days to Sunday.
		// Monday-first (2), Sunday (1): (1-2+7)%7=6, so it goes back six days to Monday.
		int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		return shift(cal, Calendar.DAY_OF_YEAR, -diff);
	}
	
	/**
	 * Each code is added at most once because of the break, even if several of its keywords
	 * appear. A null or empty message gives an empty list.
	 */
	public static ArrayList<String> checkApp(String message) {
		ArrayList<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(message)){
			Iterator<Entry<String, String[]>> entries = APP_MAP.entrySet().iterator();
			while (entries.hasNext()) {
				Entry<String, String[]> entry = entries.next();
				String[] values = entry.getValue();
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						if (message.contains(values[i])) {
							list.add(entry.getKey());
							break;
						}
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * True only when there are no app or message results and exactly one contact across the server
	 * and local lists combined.
	 */
	private static boolean isCallPhone(){
		return VSCollection.getAppResult().size() == 0 
				&& VSCollection.getMsgResult().size() == 0
				&& VSCollection.getServerContact().size() + VSCollection.getLocalContact().size() == 1;
	}
}
