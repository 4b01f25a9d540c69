package io.talk.beta.talkiomobile.model.api;

/**
 * Server URLs: "node" holds the server hosts, the other fields hold paths.
 */

public class UrlsGson {

    /**
     * node is the only array field. Every other field holds a single path string.
     */
    public String[] node;

    public String frontPage, loginOldSchool, loginFacebook, logout, ping, register, remindPassword, editProfile;

    public String getChats, getChatArchive, getChatHistory, chatImageMessage, chatInvitation, userPublicProfile,
            gameInvitation;
    public String getChatHistoryGrid;

    /**
     * grid
     */
    public String getGrid;

    public String checkMismatch;

    public String abuseUser, abuseInvite, abuseChat, abuseGroup;

    /**
     * Groups TAB
     */
    public String getGroupsByUser, getGroupsCategory, getGoupsByCategory, getGroupsGrid;

    public String privacy, regulations;

    /**
     * Locale
     */
    public String getLocale, getSession;
}
