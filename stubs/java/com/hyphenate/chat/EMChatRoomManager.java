// Stands in for the IM chat SDK (Hyphenate): chat rooms (a sender joins by sending).
package com.hyphenate.chat;

public class EMChatRoomManager {
    public void leaveChatRoom(String roomId) {
        EMServer.leaveRoom(EMClient.getInstance().currentUser, roomId);
    }
}
