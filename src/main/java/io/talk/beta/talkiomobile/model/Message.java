/*
 * Holds one chat message for display: type code, author, text or image with its size, system
 * texts, status fields, avatars, hash, date, and the sending and shown flags. It also holds result
 * fields for the WAI, WYR and IF games. The stored type may be a raw code, which getMsgType turns
 * into a code for one side using isInterlocutorMsg. Messages sort by date through compareTo, and
 * toString prints a subset of the fields.
 */
package io.talk.beta.talkiomobile.model;

import java.util.Date;

public class Message implements Comparable<Message> {

    /**
     * These raw codes are stored as given. getMsgType never returns 13 or 14, because it maps them
     * to codes 1 to 4.
     */
    public static final int USER_TXT_MSG = 13;
    public static final int USER_PHOTO_MSG = 14;

    /**
     * One above the largest code, 14, so every code from 0 to 14 is below it.
     */
    public static final int MSG_TYPES_COUNTER = 15;
	
    /**
     * Across this class, codes 1 to 14 are each used exactly once.
     */
    public static final int USER_CLOSED_CHAT = 8;


    /**
     * Written with Java date pattern letters: day, month and four-digit year, then 24-hour time to
     * the second.
     */
    public static final String MSG_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";

    /**
     * May hold a raw code (13 or 14) or a final one, so read it through getMsgType.
     */
    private int msgType; 
    private String myAvatarUrl;
    private String otherAvatarUrl;
    /**
     * Kept apart from mDate, and compareTo orders only by mDate.
     */
    private long msgTime;
	/**
	 * Boxed, so it stays null until setAuthorId is called.
	 */
	private Integer mAuthorId;
	private String userTextMsg;
	private String imageURL;
	private String sysTextMsg;
	private String sysAdditionalMsg;
    private String statusEmotURL;
    private String statusDescription1;
    private String statusDescription2;
    private String statusDescription3;

	/**
	 * Chat.getMessageByHash finds messages by this value.
	 */
	private String mHash;
	private Date mDate;
	/**
	 * Chooses between the "my" and "other" codes in getMsgType. False gives the user's own
	 * variant.
	 */
	private boolean isInterlocutorMsg = false;

    private boolean sending = false;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean shown = false;
    
    /**
     * The WAI result: three question texts, with my boolean answer and the other side's to each
     * one.
     */
    private String mWAIFirstQuestion;
    private String mWAISecondQuestion;
    private String mWAIThirdQuestion;
    private boolean mWAIMyAnswerFirst;
    private boolean mWAIMyAnswerSecond;
    private boolean mWAIMyAnswerThird;
    private boolean mWAIOtherAnswerFirst;
    private boolean mWAIOtherAnswerSecond;
    private boolean mWAIOtherAnswerThird;

    /**
     * The WYR result: both answers and whether they match, stored as given rather than worked out
     * from the two strings.
     */
    private String mWYRMyAnswer;
    private boolean mWYRIsSame;
    private String mWYROtherAnswer;
    
 
	/**
	 * The IF result: the question with both answers.
	 */
	private String mIFMyAnswer;
	private String mIFOtherAnswer;
	private String mIFQuestion;

	public static final int USER_MY_TXT_MSG = 1;
	public static final int USER_OTHER_TXT_MSG = 2;
	public static final int USER_MY_PHOTO_MSG = 3;
	public static final int USER_OTHER_PHOTO_MSG = 4;

	/**
	 * getMsgType returns codes 5 to 12 unchanged.
	 */
	public static final int ACCEPTED_INVITATION = 5;
	public static final int USER_CHANGED_STATUS_MSG = 6;		// user changed status msg
	public static final int SYSTEM_TXT_MSG = 7;

	public static final int REFUSED_INVITATION = 9;
    public static final int CHAT_GAME_WAI_RESULT = 10;
    public static final int CHAT_GAME_WYR_RESULT = 11;
    public static final int CHAT_GAME_CQ_RESULT = 12;
    private int mImageWidth;
    private int mImageHeight;

    
    
    public String getWAIFirstQuestion() {
		return mWAIFirstQuestion;
	}
    
    
    public String getWYRMyAnswer() {
		return mWYRMyAnswer;
	}

	public void setWYRMyAnswer(String mWYRMyAnswer) {
		this.mWYRMyAnswer = mWYRMyAnswer;
	}

	public boolean isWYRIsSame() {
		return mWYRIsSame;
	}

	public void setWYRIsSame(boolean mWYRIsSame) {
		this.mWYRIsSame = mWYRIsSame;
	}

	public String getWYROtherAnswer() {
		return mWYROtherAnswer;
	}

	public void setWYROtherAnswer(String mWYROtherAnswer) {
		this.mWYROtherAnswer = mWYROtherAnswer;
	}

	public void setWAIFirstQuestion(String mWAIFirstQuestion) {
		this.mWAIFirstQuestion = mWAIFirstQuestion;
	}

	public String getWAISecondQuestion() {
		return mWAISecondQuestion;
	}

	public void setWAISecondQuestion(String mWAISecondQuestion) {
		this.mWAISecondQuestion = mWAISecondQuestion;
	}

	public String getWAIThirdQuestion() {
		return mWAIThirdQuestion;
	}

	public void setWAIThirdQuestion(String mWAIThirdQuestion) {
		this.mWAIThirdQuestion = mWAIThirdQuestion;
	}

	public boolean isWAIMyAnswerFirst() {
		return mWAIMyAnswerFirst;
	}

	public void setWAIMyAnswerFirst(boolean mWAIMyAnswerFirst) {
		this.mWAIMyAnswerFirst = mWAIMyAnswerFirst;
	}

	public boolean isWAIMyAnswerSecond() {
		return mWAIMyAnswerSecond;
	}

	public void setWAIMyAnswerSecond(boolean mWAIMyAnswerSecond) {
		this.mWAIMyAnswerSecond = mWAIMyAnswerSecond;
	}

	public boolean isWAIMyAnswerThird() {
		return mWAIMyAnswerThird;
	}

	public void setWAIMyAnswerThird(boolean mWAIMyAnswerThird) {
		this.mWAIMyAnswerThird = mWAIMyAnswerThird;
	}

	public boolean isWAIOtherAnswerFirst() {
		return mWAIOtherAnswerFirst;
	}

	public void setWAIOtherAnswerFirst(boolean mWAIOtherAnswerFirst) {
		this.mWAIOtherAnswerFirst = mWAIOtherAnswerFirst;
	}

	public boolean isWAIOtherAnswerSecond() {
		return mWAIOtherAnswerSecond;
	}

	public void setWAIOtherAnswerSecond(boolean mWAIOtherAnswerSecond) {
		this.mWAIOtherAnswerSecond = mWAIOtherAnswerSecond;
	}

	public boolean isWAIOtherAnswerThird() {
		return mWAIOtherAnswerThird;
	}

	public void setWAIOtherAnswerThird(boolean mWAIOtherAnswerThird) {
		this.mWAIOtherAnswerThird = mWAIOtherAnswerThird;
	}

	public String getMyAvatarUrl() {
        return myAvatarUrl;
    }

    public void setMyAvatarUrl(String myAvatarUrl) {
        this.myAvatarUrl = myAvatarUrl;
    }

    public String getOtherAvatarUrl() {
        return otherAvatarUrl;
    }

    public void setOtherAvatarUrl(String mOtherAvatarUrl) {
        this.otherAvatarUrl = mOtherAvatarUrl;
    }

    public String getStatusDescription1() {
        return statusDescription1;
    }

    public void setStatusDescription1(String mStatusDescription) {
        this.statusDescription1 = mStatusDescription;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    /**
     * Maps raw 13 to 2 for the other side or 1 for mine, and raw 14 to 4 or 3, e.g. msgType 14
     * with isInterlocutorMsg true gives 4. Every other code is returned as stored.
     */
    public int getMsgType() {
        int returnedType = msgType;
        switch (msgType) {
        case USER_TXT_MSG:
            returnedType = isInterlocutorMsg ? USER_OTHER_TXT_MSG : USER_MY_TXT_MSG;
            break;
        case USER_PHOTO_MSG:
            returnedType = isInterlocutorMsg ? USER_OTHER_PHOTO_MSG : USER_MY_PHOTO_MSG;
            break;
        default:
            break;
        }
        return returnedType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
    public String getUserTextMsg() {
        return userTextMsg;
    }

    public void setUserTextMsg(String userTextMsg) {
        this.userTextMsg = userTextMsg;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String mImageURL) {
        this.imageURL = mImageURL;
    }

    public String getSysTextMsg() {
        return sysTextMsg;
    }

    public void setSysTextMsg(String mSysTextMsg) {
        this.sysTextMsg = mSysTextMsg;
    }

    public String getSysAdditionalMsg() {
        return sysAdditionalMsg;
    }

    public void setSysAdditionalMsg(String mSysAdditionalMsg) {
        this.sysAdditionalMsg = mSysAdditionalMsg;
    }

    public String getStatusEmotURL() {
        return statusEmotURL;
    }

    public void setStatusEmotURL(String statusEmotURL) {
        this.statusEmotURL = statusEmotURL;
    }

    public String getHash() {
        return mHash;
    }
    
    public void setHash(String hash) {
        mHash = hash;
    }

    public Integer getAuthorId() {
        return mAuthorId;
    }
    
    public void setAuthorId(Integer authorId) {
        mAuthorId = authorId;
    }

    public boolean isInterlocutorMsg() {
        return isInterlocutorMsg;
    }
    
    public void setInterlocutorMsg(boolean isInterlocutorMsg) {
        this.isInterlocutorMsg = isInterlocutorMsg;
    }

    /**
     * Orders by mDate only, oldest first when sorted. Both messages need a date, since
     * Date.compareTo is called on them.
     */
    @Override
    public int compareTo(Message another) {
        return mDate.compareTo(another.mDate);
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public String getStatusDescription2() {
        return statusDescription2;
    }

    public void setStatusDescription2(String statusDescription2) {
        this.statusDescription2 = statusDescription2;
    }

    public String getStatusDescription3() {
        return statusDescription3;
    }

    public void setStatusDescription3(String statusDescription3) {
        this.statusDescription3 = statusDescription3;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public String toString() {
        // Prints the raw msgType and leaves out the date, hash, avatars, status and game fields.
        return "Message [msgType=" + msgType + ", mAuthorId=" + mAuthorId + ", userTextMsg=" + userTextMsg + ", imageURL=" + imageURL + ", sysTextMsg=" + sysTextMsg + ", sysAdditionalMsg=" + sysAdditionalMsg + ", isInterlocutorMsg="
                + isInterlocutorMsg + ", shown=" + shown + "]";
    }

    /**
     * Width and height are set separately and stay 0 until set.
     */
    public void setImageWidth(int width) {
        mImageWidth = width;
    }
    
    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageHeight(int height) {
        mImageHeight = height;
    }
    
    public int getImageHeight() {
        return mImageHeight;
    }

	public String getIFMyAnswer() {
		return mIFMyAnswer;
	}

	public void setIFMyAnswer(String mIFMyAnswer) {
		this.mIFMyAnswer = mIFMyAnswer;
	}

	public String getIFOtherAnswer() {
		return mIFOtherAnswer;
	}

	public void setIFOtherAnswer(String mIFOtherAnswer) {
		this.mIFOtherAnswer = mIFOtherAnswer;
	}

	public String getIFQuestion() {
		return mIFQuestion;
	}

	public void setIFQuestion(String mIFQuestion) {
		this.mIFQuestion = mIFQuestion;
	}

}
