/*
 * Extends the grid user model with what a contact row shows: name, description, a chatting flag,
 * badge text, unread count, photo URL, online state, and the reply and attachment flags. Each
 * field has a plain getter and setter. toString returns the contact name, so any display that
 * relies on toString shows it.
 */
package io.talk.beta.talkiomobile.model;

import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

public class ContactEntryGson extends UserOnGridGson {

    private String contactName;
    private String contactDescription;
    private boolean isChatting;
    private String badgeText;
    /**
     * Starts at -1 rather than 0 until setUnreadMsgCounter gives it a count.
     */
    private int unreadMsgCounter = -1;
    /**
     * Starts as a non-null string, so reading it before any setter call does not give null.
     */
    private String mContactPhotoUrl = "";
    private boolean isOnline = false;
    private boolean hasSentAttachment = false;
    private boolean hasBeenReplied = false;

    /**
     * Sets only the name and the chatting flag. Description and badge text stay null, and the
     * booleans start false.
     */
    public ContactEntryGson(String contact_name, boolean is_chatting) {
        super();

        this.contactName = contact_name;
        this.isChatting = is_chatting;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactDescription() {
        return contactDescription;
    }

    public void setContactDescription(String contactDescription) {
        this.contactDescription = contactDescription;
    }

    public boolean isChatting() {
        return isChatting;
    }

    public void setChatting(boolean isChatting) {
        this.isChatting = isChatting;
    }

    public String getBadgeText() {
        return badgeText;
    }

    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    public int getUnreadMsgCounter() {
        return unreadMsgCounter;
    }

    public void setUnreadMsgCounter(int mUnreadMsgCounter) {
        this.unreadMsgCounter = mUnreadMsgCounter;
    }

    public String getContactPhotoUrl() {
        return mContactPhotoUrl;
    }

    public void setContactPhotoUrl(String mContactPhotoUrl) {
        this.mContactPhotoUrl = mContactPhotoUrl;
    }

    @Override
    public String toString() {
        return contactName;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean hasSentAttachment() {
        return hasSentAttachment;
    }

    public void setHasSentAttachment(boolean hasSentAttachment) {
        this.hasSentAttachment = hasSentAttachment;
    }

    public boolean hasBeenReplied() {
        return hasBeenReplied;
    }

    public void setHasBeenReplied(boolean hasBeenReplied) {
        this.hasBeenReplied = hasBeenReplied;
    }

}
