/*
 * Builds and posts system notifications for incoming IM messages while the app is in the
 * background. notifyNewMsg hands a message to the singleton, whose sendNotification checks
 * isNeedNotify on a worker thread. It then takes the title from getImPushTitle and the body from
 * getImPushContent and posts the notification under an id tied to the conversation. Sender names
 * come from findUserInfoSync, which reads a snapshot of the shared tenant user list; on a miss it
 * starts a background server fetch whose result only helps later notifications. The receive
 * switch, the quiet-hours switch and the show-detail switch are read from SpfUtil preferences on
 * every message.
 */
package com.zalrevio.mobileplatform.im.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.zalrevio.common.util.MyActivityManager;
import com.zalrevio.common.util.SpfUtil;
import com.zalrevio.common.util.StringUtils;
import com.zalrevio.db.entity.ImUserInfo;
import com.zalrevio.mobileplatform.AppProcessControlUtil;
import com.zalrevio.mobileplatform.MySoftDataManager;
import com.zalrevio.mobileplatform.activity.SoftBaseActivity;
import com.zalrevio.mobileplatform.im.entity.ImPushMsg;
import com.zalrevio.mobileplatform.im.http.ImHttpService;
import com.zalrevio.mobileplatform.im.receiver.AppRunningImMsgReceiver;
import com.zalrevio.util.ListUtil;
import com.zalrevio.weizhushou.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ImNotifyUtil {
	private static ImNotifyUtil instance;
	/**
	 * Taken from the app context once, in the constructor; if it is null, sendNotification builds
	 * the notification but never posts it.
	 */
	private NotificationManager notificationManager;
	//收到消息通知的内容模板，分别为：群聊语音、群聊图片、单聊语音、单聊图片、无发送者信息、不显示详情
	private static int[] msgTemplate = new int[] {R.string.im_send_voice_in_dis,
												  R.string.im_send_image_in_dis,
												  R.string.im_send_voice,
												  R.string.im_send_image,
												  R.string.im_send_new_msg,
												  R.string.im_receive_new_msg};

	private ImNotifyUtil(){
		notificationManager = (NotificationManager) MySoftDataManager.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Lazily creates the single instance under the class lock, so concurrent first calls share one
	 * NotificationManager.
	 */
	public static ImNotifyUtil getInstance() {
		synchronized (ImNotifyUtil.class) {
			if (null == instance) {
				instance = new ImNotifyUtil();
			}
		}
		return instance;
	}

	/**
	 * All work, including the preference checks and the user lookup, runs on a new thread per
	 * message, so notifications for messages that arrive close together may post in any order.
	 */
	private void sendNotification(final EMMessage message) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (null != message && isNeedNotify()) {
					String msg = getImPushContent(message);

					// One id per conversation: a single chat uses the hash of the sender id and a
					// group chat the hash of the group id, so a newer message replaces the older
					// notification of the same conversation; any other chat type falls back to id
					// 0.
					int notifyId = 0;
					if (message.getChatType() == EMMessage.ChatType.Chat) {
						notifyId = message.getFrom().hashCode();
					} else if (message.getChatType() == EMMessage.ChatType.GroupChat) {
						notifyId = message.getTo().hashCode();
					}

					NotificationCompat.Builder builder = new NotificationCompat.Builder(MySoftDataManager.getInstance().getContext())
							.setSmallIcon(MySoftDataManager.getInstance().getContext().getApplicationInfo().icon)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(true);
					ImPushMsg imPushMsg = new ImPushMsg();
					imPushMsg.chatType = message.getChatType();
					imPushMsg.from = message.getFrom();
					imPushMsg.to = message.getTo();
					// notifyId is also the request code, so each conversation keeps its own
					// pending intent. initLaunchIntent puts imPushMsg in the intent, so a tap opens
					// this notification's conversation.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(MySoftDataManager.getInstance().getContext(), notifyId, initLaunchIntent(MySoftDataManager.getInstance().getContext(), imPushMsg), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					builder.setContentTitle(getImPushTitle(message));
					builder.setContentText(msg);
					builder.setContentIntent(pendingIntent);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					Notification notification = builder.build();
					if (null != notificationManager) {
						notificationManager.notify(notifyId, notification);
					}
				}
			}
		}).start();
	}

	/**
	 * Returns the body text. With details shown, a text message becomes "nickname: digest" with
	 * emoji spans, and voice and image messages put the nickname before the group or single-chat
	 * template; an unknown sender gives template 4. Other message types, and voice or image in a
	 * chat type that is neither single nor group, leave the empty string. With details hidden the
	 * sender is never looked up.
	 */
	public static String getImPushContent(EMMessage message){
		String retMsg = "";
		if (isNeedShowDetail()) {
			String username = "";
			// A sender not yet in the cache comes back with an empty nickname, so the first
			// message from a new sender shows template 4 while the background fetch fills the
			// cache.
			EaseUser easeUser = findUserInfoSync(message.getFrom());
			if (null != easeUser) {
				username = easeUser.getNickname();
			}

			//发送消息者补齐规则：如果为未屏蔽详情，根据规则补齐发送者；如果选择屏蔽详情，直接不显示发送者
			switch (message.getType()) {
				case TXT:
					if (TextUtils.isEmpty(username)) {
						retMsg = MySoftDataManager.getInstance().getContext().getString(msgTemplate[4]);
					} else {
						retMsg = username + ": " + EaseSmileUtils.getSmiledText(EaseCommonUtils.getMessageDigest(message, MySoftDataManager.getInstance().getContext()));
					}
					break;
				case VOICE:
					if (TextUtils.isEmpty(username)) {
						retMsg = MySoftDataManager.getInstance().getContext().getString(msgTemplate[4]);
					} else {
						if (message.getChatType() == EMMessage.ChatType.GroupChat) {
							retMsg = username + MySoftDataManager.getInstance().getContext().getString(msgTemplate[0]);
						} else if (message.getChatType() == EMMessage.ChatType.Chat) {
							retMsg = username + MySoftDataManager.getInstance().getContext().getString(msgTemplate[2]);
						}
					}
					break;
				case IMAGE:
					if (TextUtils.isEmpty(username)) {
						retMsg = MySoftDataManager.getInstance().getContext().getString(msgTemplate[4]);
					} else {
						if (message.getChatType() == EMMessage.ChatType.GroupChat) {
							retMsg = username + MySoftDataManager.getInstance().getContext().getString(msgTemplate[1]);
						} else if (message.getChatType() == EMMessage.ChatType.Chat) {
							retMsg = username + MySoftDataManager.getInstance().getContext().getString(msgTemplate[3]);
						}
					}
					break;
				default:
					break;
			}
		} else {
			retMsg = MySoftDataManager.getInstance().getContext().getString(msgTemplate[5]);
		}
		return retMsg;
	}

	public static String getImPushTitle(EMMessage message){
		String retMfrom = MySoftDataManager.getInstance().getContext().getString(R.string.app_name);
		if (null != message) {
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				// The group title comes from the SDK's local group record for the message's target
				// id; a group unknown locally, or one with an empty name, keeps the app name.
				EMGroup chatRoom = EMClient.getInstance().groupManager().getGroup(message.getTo());
				if (null != chatRoom) {
					if (!TextUtils.isEmpty(chatRoom.getGroupName())) {
						retMfrom = chatRoom.getGroupName();
					}
				}
			} else {
				String name = "";
				EaseUser easeUser = findUserInfoSync(message.getFrom());
				if (null != easeUser) {
					name = easeUser.getNickname();
				}
				if (!TextUtils.isEmpty(name)) {
					retMfrom = name;
				}
			}
		}
		return retMfrom;
	}

	/**
	 * 初始化消息推送信息，进入主界面前，进行到后台中转的过渡处理
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Intent initLaunchIntent(Context context, ImPushMsg msg){
		// The push payload is stored through AppProcessControlUtil and also carried in the intent.
		// The broadcast goes to AppRunningImMsgReceiver, which stores the intent's payload again
		// before the main screen opens.
		AppProcessControlUtil.setImPushMsg(msg);
		return new Intent(context, AppRunningImMsgReceiver.class).putExtra("chatType", msg.chatType)
				.putExtra("from", msg.from).putExtra("to", msg.to);
	}

	/**
	 * 程序内搜索用户信息
	 * @param username
	 * @return
	 */
	private static EaseUser findUserInfoSync(final String username){
		// Starts with empty avatar, nickname and user id, so callers can read the fields without
		// null checks; a null or empty username returns this blank user without any lookup or
		// fetch.
		EaseUser easeUser = new EaseUser(username);
		easeUser.setAvatar("");
		easeUser.setNickname("");
		easeUser.setWzsUserId("");

		boolean needQuery = true;
		if (!TextUtils.isEmpty(username)) {
			if (!ListUtil.isEmpty(MySoftDataManager.getInstance().getTenantImUser())) {
				List<ImUserInfo> cacheList = new ArrayList<>();
				// The shared list is copied under its own lock and searched outside it, so a
				// reload from the database cannot change it mid-iteration.
				synchronized (MySoftDataManager.getInstance().getTenantImUser()) {
					cacheList.addAll(MySoftDataManager.getInstance().getTenantImUser());
				}
				for (ImUserInfo imUserInfo : cacheList) {
					// Ids match case-insensitively, and a null cached id counts as an empty
					// string, so it never matches a non-empty username.
					if (null != imUserInfo && StringUtils.getNoneNullString(imUserInfo.imUserId).equalsIgnoreCase(username)) {
						easeUser.setAvatar(imUserInfo.avatar);
						easeUser.setNickname(imUserInfo.name);
						easeUser.setWzsUserId(imUserInfo.wzsUserId);

						needQuery = false;
						//从缓存中找到了用户信息
						break;
					}
				}
			}

			// The fetch result is saved to the database and reloaded into the shared list with a
			// UI notification; by then this call has already returned the blank user.
			if (needQuery) {
				//未能在缓存中找到用户信息，需要从服务器进行查询
				new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> viewIdList = new ArrayList<>();
						viewIdList.add(username);
						ImUserProviderUtil.syncDbAndMemoryImUserInfoListData(ImHttpService.getImUserInfoSyncV2(viewIdList), true);
					}
				}).start();
			}
		}
		return easeUser;
	}

	/**
	 * 是否需要显示消息详情
	 *
	 * @return
	 */
	private static boolean isNeedShowDetail(){
		// A missing preference counts as 1, so details are shown unless the stored value is
		// something else.
		int showMsgDetail = (int) SpfUtil.getValue("_show_msg_detail", 1);
		return showMsgDetail == 1 ? true : false;
	}

	/**
	 * 是否要允许进行消息通知,主要通过当前activity是否处于前台来进行判断
	 * @return
	 */
	private boolean isNeedNotify(){
		boolean retNotify = false;
		// With no top activity, or with the app in the foreground, no notification is posted.
		SoftBaseActivity activity = (SoftBaseActivity) MyActivityManager.getActivityManager().getTopActivity();
		if (null != activity) {
			if (!activity.appOnForeground()) {
				int receiveMsg = (int) SpfUtil.getValue("_can_receive_msg", 1);
				int msgFreed = (int) SpfUtil.getValue("_msg_freed", 0);

				boolean isFreed = isMsgFreedDuration();

				if (receiveMsg != 1) {//禁止接收消息
					return false;
				}

				// A msgFreed of 0 means always notify and 1 means notify only outside quiet hours;
				// any other stored value leaves retNotify false.
				if (msgFreed == 0) {
					retNotify = true;
				} else if (msgFreed == 1) {
					if (isFreed) {
						retNotify = false;
					} else {
						retNotify = true;
					}
				}
			} else {
				retNotify = false;
			}
		}
		return retNotify;
	}

	/**
	 * 是否处在静音时段内
	 * @return
	 */
	private boolean isMsgFreedDuration(){
		//设置当前时间戳，计算距离0点多少时间
		Calendar calendar = Calendar.getInstance();
		// Minutes since midnight: for example 07:59 gives 479 and 22:00 gives 1320. Only values
		// strictly between 480 and 1320 count as outside quiet hours, so 08:00 and 22:00
		// themselves are quiet.
		int time = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		int c1 = 8 * 60;
		int c2 = 22 * 60;
		//夜间22点(包含)至第二天早上8点(包含)勿扰
		return !(time > c1 && time < c2);
	}

	/**
	 * Returns at once, because sendNotification does its work on its own thread.
	 */
	public static void notifyNewMsg(EMMessage message){
		ImNotifyUtil.getInstance().sendNotification(message);
	}
}
