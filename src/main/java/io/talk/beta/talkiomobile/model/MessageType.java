package io.talk.beta.talkiomobile.model;

/**
 * Ids are the wire values in a frame's "type" field. Constant names double as MessageData subclass
 * names, so renaming a constant breaks parsing of that type.
 */
public enum MessageType {
	/**
	 * text message
	 */
	chatMessageText(1),
	
	/**
	 * receiving invitation response
	 */
	userInvitationResponse(2),
	
	/**
	 * close chat window <strong>(finish the chat)</strong>
	 */
	userCloseChat(3),
	
	/**
	 * image message
	 */
	chatMessageImage(4),
	
	/**
	 * change avatar<br />
	 */
	userChangeAvatar(5),
	
	/**
	 * update text status
	 */
	userChangeStatusText(6),
	
	/**
	 * update status image
	 */
	@Deprecated
	userChangeStatusImage(7),
	
	/**
	 * change of status emoticon
	 */
	userChangeStatusEmoticon(8),
	
	/**
	 * change of age<br />
	 */
	userChangeAge(9),
	
	/**
	 * change nickname
	 */ 
	userChangeNickname(10),
	
	/**
	 * change gender<br />
	 */
	userChangeSex(11),
	
	/**
	 * change the interface language<br />
	 */
	@Deprecated
	userChangeInterfaceLanguage(12),
	
	/**
	 * add speak language<br />
	 */
	userAddSpeakLanguage(13),
	
	/**
	 * remove speak Language<br />
	 */
	userRemoveSpeakLanguage(14),
	
	/**
	 * update of the given field&nbsp;localization<br />
	 */
	userSetupNewLocalization(15),
	
	/**
	 * join the group&nbsp;<br />
	 */
	userJoinGroup(16),
	
	/**
	 * leave the group<br />
	 */
	userLeaveGroup(17),
	
	/**
	 * chatWelcome and chatWait map to MessageData classes with no fields.
	 */
	chatWelcome(18),
	
	chatWait(19),
	
	/**
	 * change of status text and status emoticon<br />
	 */
	userChangeStatusMixed(20),
	
	/**
	 * IF game result<br />
	 */
	gameIFResultResponse(21),
	
	/**
	 * WYR game result<br />
	 */
	gameWYRResultResponse(22),
	
	/**
	 * WAI game result<br />
	 */
	gameWAIResultResponse(23);
	
	private final int mMessageTypeId;
	
	private MessageType(int messageTypeId) {
		mMessageTypeId = messageTypeId;
	}
	
	public int getMessageTypeId() {
		return mMessageTypeId;
	}
	
	/**
	 * Linear scan where the first match wins, so ids must stay unique. An unknown id throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static MessageType fromId(int messageTypeId) {
		for(MessageType messageType : values()) {
			if (messageType.mMessageTypeId == messageTypeId) {
				return messageType;
			}
		}
		throw new IllegalArgumentException("Message id unknown:" + messageTypeId); 
	}
}
