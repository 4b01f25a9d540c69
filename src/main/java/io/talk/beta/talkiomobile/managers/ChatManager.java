/*
 * Keeps the session's chats in memory, keyed by chat id, and turns server message frames into
 * Message objects that are appended to those chats. addMessageToChat drops closed-out or duplicate
 * frames, translates the text and fills in its parameters. It then finds, by reflection, the
 * public method named after the frame's type plus "Handler". Each handler sets the message's
 * display type and text, and may update the cached User, the chat's status or its pending game.
 * Results go out as EventBus events, sticky where a screen may subscribe later. initI18n must run
 * before frames arrive, since translation and the session lookup depend on it.
 */
package io.talk.beta.talkiomobile.managers;

import android.util.SparseArray;

import com.google.inject.Singleton;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.Message;
import io.talk.beta.talkiomobile.model.MessageData;
import io.talk.beta.talkiomobile.model.MessageType;
import io.talk.beta.talkiomobile.model.ServerMessageFrameGson;
import io.talk.beta.talkiomobile.model.User;
import io.talk.beta.talkiomobile.model.api.ChatGson;
import io.talk.beta.talkiomobile.model.api.ChatHistoryEntryGson;
import io.talk.beta.talkiomobile.model.api.GroupGson;
import io.talk.beta.talkiomobile.model.api.IFQuestionGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.model.api.WAIQuestionGson;
import io.talk.beta.talkiomobile.model.api.WYRQuestionGson;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One shared instance holds all chats. Methods that read or change the chat map are synchronized
 * on it, and the handlers run inside synchronized addMessageToChat.
 */
@Singleton
public class ChatManager {

    private static final String TAG = LogUtils.makeLogTag(ChatManager.class);

    /**
     * Null until initI18n runs. addMessageToChat uses it to pick the plural form of every incoming
     * message, and clear() resets it.
     */
    private i18nFromJavaScript i18n;

    /**
     * Used only by createChat(int, User, String). The other paths fetch the users manager from
     * TalkIoApplication instead.
     */
    private UsersManager mUsersManager;

    /**
     * Gives the current user's data, which decides whether a frame came from the interlocutor and
     * which answer key belongs to this user in game results.
     */
    private SessionManager mSessionManager;

    /**
     * Must be called before any frame is added or createChat(int, User, String) is used, because
     * both read the fields set here.
     */
    public void initI18n(final SessionManager sessionManager, final UsersManager usersManager) {
        i18n = new i18nFromJavaScript(sessionManager);
        mUsersManager = usersManager;
        mSessionManager = sessionManager;
    }

    /**
     * Maps chat id to Chat. SparseArray keeps keys sorted, so the loops below visit chats in
     * ascending chat id order.
     */
    private SparseArray<Chat> mChatMap = new SparseArray<>();

    /**
     * Chat ids whose invitation should not be shown again. clear() does not touch this set, so a
     * marked id stays suppressed after it.
     */
    private Set<Integer> mInvitationsChatIdsToSkip = new HashSet();

    public i18nFromJavaScript getI18n() {
        return i18n;
    }

    /**
     * Returns true for any chat id that markChatIdNotToShowInvitation has not recorded.
     */
    public boolean shouldInvitationBeShown(int chatId) {

        return !mInvitationsChatIdsToSkip.contains(chatId);

    }

    public void markChatIdNotToShowInvitation(int chatId) {

        mInvitationsChatIdsToSkip.add(chatId);

    }

    /**
     * Adds a message the user is sending before the server echoes it back. When the echo with the
     * same hash arrives, addMessageToChat finds this copy and posts a delivery event instead of
     * adding a second one.
     */
    public synchronized void addMessageSendingToChat(int chatId, Message message) {
        final Chat chat = mChatMap.get(chatId);
        if (null == chat) {
            LogUtils.LOGD(TAG, "Sending message to non existing chat:" + chatId);
        } else {
            // Messages are matched by hash. A second send with the same hash is only logged.
            final boolean messageWithHashAddedToChat = null != chat.getMessageByHash(message.getHash());
            if (messageWithHashAddedToChat) {
                LogUtils.LOGD(TAG, "Message duplicated sending:" + message.getUserTextMsg());
            } else {
                // Marked shown, as own messages are in addMessageToChat, so it is not counted by
                // incrementMessageCount.
                message.setShown(true);
                chat.addMessage(message);
                updateLastMessage(chat, message.getUserTextMsg());
                // Sticky, so a chat screen that registers after this call still receives the
                // refresh.
                EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(chatId));
            }

        }
    }

    /**
     * fake is true for frames replayed from chat history. The flag is passed to every handler and
     * keeps those frames from changing chat status, avatars or the new-message count.
     */
    public synchronized void addMessageToChat(final ServerMessageFrameGson serverMessageFrame, final boolean fake) {
        final Chat chat = mChatMap.get(serverMessageFrame.chatId);
        if (null == chat) {
            // A chatWait frame for an unknown chat is expected and only logged at debug level. Any
            // other frame type for a missing chat is logged as an error.
            if (serverMessageFrame.getMessageType() == MessageType.chatWait) {
                LogUtils.LOGD(TAG, String.format("chatWait for non-existing chat: %d. Omitting...",
                        serverMessageFrame.chatId));
            } else {
                LogUtils.LOGE(TAG, "chat is null!!");
            }
        } else {

            // While the chat is closing, every incoming frame is dropped without being stored.
            if (chat.getChatStatus() == Chat.ChatStatus.CHAT_CLOSING) {
                LogUtils.LOGD(TAG, "Chat closing, message ignored.(msg="
                        + serverMessageFrame.message.getFirstString() + ")");
            } else {

                // A frame whose hash is already in the chat is the server echo of a message added
                // by addMessageSendingToChat, or a repeat. No second copy is stored.
                final Message existingMessage = chat.getMessageByHash(serverMessageFrame.hash);
                final boolean messageWithHashAddedToChat = null != existingMessage;
                if (messageWithHashAddedToChat) {
                    LogUtils.LOGD(TAG, "Message duplicated add to chat:" + serverMessageFrame.message.value);
                    // Only a copy still marked sending gets the delivered event, which carries the
                    // server's timestamp.
                    if (existingMessage.isSending()) {
                        EventBus.getDefault().postSticky(
                                new Events.MessageDeliveredStickyEvent(serverMessageFrame.chatId,
                                        existingMessage.getHash(), serverMessageFrame.datetime));
                    }
                } else {

                    final Message message = new Message();
                    message.setHash(serverMessageFrame.hash);

                    // Without a server datetime, the date and msgTime keep the defaults of a new
                    // Message.
                    if (null != serverMessageFrame.datetime) {
                        message.setDate(serverMessageFrame.datetime);
                        message.setMsgTime(serverMessageFrame.datetime.getTime());
                    }

                    // When no session user data is available, the interlocutor flag keeps its
                    // default. A frame from any other user id than the current user counts as the
                    // interlocutor's.
                    if (null != mSessionManager && null != mSessionManager.getUserData()) {
                        message.setInterlocutorMsg(serverMessageFrame.from != mSessionManager.getUserData().userId);
                    }
                    message.setAuthorId(serverMessageFrame.from);
                    LogUtils.LOGD(TAG, "AuthorId set to:" + serverMessageFrame.from + " for message:"
                            + serverMessageFrame.toString());

                    // The plural count comes from the frame's message data. When a count exists
                    // but the text has no array form yet, the value is parsed into one so
                    // i18n.plural can pick the form for that count.
                    Integer plural = null;
                    if (null != serverMessageFrame.getMessageData()) {
                        plural = serverMessageFrame.getMessageData().plural;
                    }
                    if (null != plural && null == serverMessageFrame.message.array) {
                        serverMessageFrame.message.parseValueToArray();
                    }

                    // Picks the plural form from the first string or the array using the count.
                    // Parameters are filled in only after that, so placeholders in the chosen form
                    // are replaced.
                    serverMessageFrame.message.value = i18n.plural(serverMessageFrame.message.getFirstString(),
                            serverMessageFrame.message.array, plural);

                    // Fill in the message parameters after translation
                    serverMessageFrame.message.value = i18nFromJavaScript.strargs(serverMessageFrame.message.value,
                            serverMessageFrame.getMessageParams());

                    // A frame whose type converts to the string chatMessageText resolves to
                    // chatMessageTextHandler below.
                    LogUtils.LOGD(TAG, "Message after translation:" + serverMessageFrame.message.value);

                    // Dispatch to the "<messageType>Handler" method of this class
                    final String methodName = serverMessageFrame.getMessageType().toString() + "Handler";
                    // getMethod finds only public methods. Each handler must therefore stay public
                    // with exactly the parameters (ServerMessageFrameGson, Message, boolean).
                    // Renaming a handler or a message type sends those frames to
                    // noMethodFoundHandler.
                    Method method;
                    try {
                        method = ChatManager.class.getMethod(methodName, ServerMessageFrameGson.class, Message.class,
                                boolean.class);
                        method.invoke(this, serverMessageFrame, message, fake);

                    } catch (NoSuchMethodException e) {
                        LogUtils.LOGE(TAG, "MessageType: " + serverMessageFrame.getMessageType() + "(" + methodName
                                + ") don't exist in ChatManager");
                        LogUtils.LOGE(TAG, "NoSuchMethodException: " + e.getMessage());
                        LogUtils.LOGE(TAG, "Call noMethodFoundHandler()");
                        noMethodFoundHandler(serverMessageFrame, message, fake);
                    } catch (IllegalArgumentException e) {
                        LogUtils.LOGE(TAG, "MessageType: " + serverMessageFrame.getMessageType() + "(" + methodName
                                + ")");
                        LogUtils.LOGE(TAG, "IllegalArgumentException: " + e.getMessage());
                    } catch (IllegalAccessException e) {
                        LogUtils.LOGE(TAG, "MessageType: " + serverMessageFrame.getMessageType() + "(" + methodName
                                + ")");
                        LogUtils.LOGE(TAG, "IllegalAccessException: " + e.getMessage());
                    } catch (InvocationTargetException e) {
                        LogUtils.LOGE(TAG, "MessageType: " + serverMessageFrame.getMessageType() + "(" + methodName
                                + ")");
                        LogUtils.LOGE(TAG, "InvocationTargetException: " + e.getMessage());
                    }

                    LogUtils.LOGD("MSG ADDED TO CHAT:", message.toString());
                    // The message is stored whichever way dispatch ended.
                    chat.addMessage(message);
                    // Only live frames from others raise the chat's count. Own text and photo
                    // messages, accepted invitations, chatWait frames and all replayed (fake)
                    // frames are marked shown instead. For example, a history replay of a text
                    // message leaves the count unchanged.
                    if (!fake && message.getMsgType() != Message.USER_MY_TXT_MSG
                            && message.getMsgType() != Message.ACCEPTED_INVITATION &&
                            message.getMsgType() != Message.USER_MY_PHOTO_MSG &&
                            serverMessageFrame.type != MessageType.chatWait.getMessageTypeId()) {
                        chat.incrementMessageCount();
                    } else {
                        message.setShown(true);
                    }

                    // The list refresh is a plain post. The chat refresh is sticky so a chat
                    // screen opened later still picks it up.
                    EventBus.getDefault().post(new Events.RefreshChatListEvent());
                    EventBus.getDefault().postSticky(new Events.RefreshChatStickyUiEvent(serverMessageFrame.chatId));
                }
            }
        }
    }

    /**
     * Sets the text and picks the other-user or own-user text type from the interlocutor flag set
     * earlier. It also updates the chat's last-message preview, which posts a further list
     * refresh.
     */
    public void chatMessageTextHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        message.setUserTextMsg(serverMessageFrame.message.value);
        if (message.isInterlocutorMsg()) {
            message.setMsgType(Message.USER_OTHER_TXT_MSG);
        } else {
            message.setMsgType(Message.USER_MY_TXT_MSG);
        }
        updateLastMessage(mChatMap.get(serverMessageFrame.chatId), serverMessageFrame.message.value);
    }

    /**
     * Casts the message data to the image type and shows its preview URL, with the translated text
     * as the system line.
     */
    public void chatMessageImageHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.ChatMessageImage chatMessageImage = (MessageData.ChatMessageImage) serverMessageFrame
                .getMessageData();
        message.setImageURL(chatMessageImage.previewUrl);
        message.setMsgType(Message.USER_PHOTO_MSG);
        message.setSysTextMsg(serverMessageFrame.message.value);
    }

    /**
     * Replayed (fake) frames only produce the system line. Only live frames change the cached
     * user's avatar and post the sticky avatar event.
     */
    public void userChangeAvatarHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeAvatar userChangeAvatar = (MessageData.UserChangeAvatar) serverMessageFrame
                .getMessageData();

        initServersMessage(message, serverMessageFrame);
        if (!fake) {
            // getUser returns null, after logging, when the users manager has no record for this
            // id.
            final User userCA = getUser(serverMessageFrame.from);
            userCA.avatarChat = userChangeAvatar.avatarChat;
            EventBus.getDefault().postSticky(new Events.PostUserChangedAvatarStickyUiEvent(userCA.id));
        }
    }

    /**
     * Stores the new status text on the cached user. The translated line is then split around the
     * "{%statustext%}" placeholder so the status can be shown quoted between the two halves.
     */
    public void userChangeStatusTextHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeStatusText userChangeStatusText = (MessageData.UserChangeStatusText) serverMessageFrame
                .getMessageData();
        final User userCST = getUser(serverMessageFrame.from);
        userCST.statusText = userChangeStatusText.statusText;

        separateStatusContent(message, serverMessageFrame, userChangeStatusText.statusText, "{%statustext%}");

        message.setMsgType(Message.USER_CHANGED_STATUS_MSG);
    }

    /**
     * Stores both the emoticon and its source on the cached user, and shows the source URL in the
     * message.
     */
    public void userChangeStatusEmoticonHandler(ServerMessageFrameGson serverMessageFrame, Message message,
            boolean fake) {
        final MessageData.UserChangeStatusEmoticon userChangeStatusEmoticon = (MessageData.UserChangeStatusEmoticon) serverMessageFrame
                .getMessageData();
        final User userCSE = getUser(serverMessageFrame.from);
        userCSE.statusEmoticonSrc = userChangeStatusEmoticon.statusEmoticonSrc;
        userCSE.statusEmoticon = userChangeStatusEmoticon.statusEmoticon;

        message.setStatusEmotURL(userCSE.statusEmoticonSrc);
        initServersMessage(message, serverMessageFrame);

        // Must come after initServersMessage, which sets the system text type. Swapping the two
        // lines would show this as plain system text.
        message.setMsgType(Message.USER_CHANGED_STATUS_MSG);
    }

    /**
     * Copies the new age onto the cached user and shows the translated line as a system message.
     */
    public void userChangeAgeHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeAge userChangeAge = (MessageData.UserChangeAge) serverMessageFrame.getMessageData();
        final User userCA = getUser(serverMessageFrame.from);
        userCA.age = userChangeAge.age;
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Copies nickname, nickuri and profile link onto the cached user. The title refresh lets a
     * visible action bar pick up the new nickname.
     */
    public void userChangeNicknameHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeNickname userChangeNickname = (MessageData.UserChangeNickname) serverMessageFrame
                .getMessageData();
        final User userCN = getUser(serverMessageFrame.from);
        userCN.nickname = userChangeNickname.nickname;
        userCN.nickuri = userChangeNickname.nickuri;
        userCN.profileLink = userChangeNickname.profileLink;
        initServersMessage(message, serverMessageFrame);

        EventBus.getDefault().post(new Events.RefreshActionBarTitleEvent());

    }

    public void userChangeSexHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeSex userChangeSex = (MessageData.UserChangeSex) serverMessageFrame.getMessageData();
        final User userCS = getUser(serverMessageFrame.from);
        userCS.sex = userChangeSex.sex;
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Appends the language to the cached user's list. Nothing here checks whether it is already
     * present.
     */
    public void userAddSpeakLanguageHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserAddSpeakLanguage userAddSpeakLanguage = (MessageData.UserAddSpeakLanguage) serverMessageFrame
                .getMessageData();
        final User userASL = getUser(serverMessageFrame.from);
        userASL.languages.add(userAddSpeakLanguage.language);
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Removes the language from the cached user's list and shows the notice as system text.
     */
    public void userRemoveSpeakLanguageHandler(ServerMessageFrameGson serverMessageFrame, Message message,
            boolean fake) {
        final MessageData.UserRemoveSpeakLanguage userRemoveSpeakLanguage = (MessageData.UserRemoveSpeakLanguage) serverMessageFrame
                .getMessageData();
        final User userRSL = getUser(serverMessageFrame.from);
        userRSL.languages.remove(userRemoveSpeakLanguage.language);
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Copies the location name and coordinates onto the cached user.
     */
    public void userSetupNewLocalizationHandler(ServerMessageFrameGson serverMessageFrame, Message message,
            boolean fake) {
        final MessageData.UserSetupNewLocalization userSetupNewLocalization = (MessageData.UserSetupNewLocalization) serverMessageFrame
                .getMessageData();
        final User userSNL = getUser(serverMessageFrame.from);
        userSNL.localization = userSetupNewLocalization.localizationName;
        userSNL.latitude = userSetupNewLocalization.latitude;
        userSNL.longitude = userSetupNewLocalization.longitude;

        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Builds a group record from the message data and appends it to the cached user's groups.
     */
    public void userJoinGroupHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserJoinGroup userJoinGroup = (MessageData.UserJoinGroup) serverMessageFrame.getMessageData();
        final GroupGson newGroup = new GroupGson();
        newGroup.groupId = userJoinGroup.groupId;
        newGroup.groupName = userJoinGroup.groupName;
        newGroup.groupUrl = userJoinGroup.groupUrl;

        final User userJG = getUser(serverMessageFrame.from);
        userJG.groups.add(newGroup);
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Builds a group record with the same three fields from the message data and removes it from
     * the cached user's groups.
     */
    public void userLeaveGroupHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserLeaveGroup userLeaveGroup = (MessageData.UserLeaveGroup) serverMessageFrame
                .getMessageData();
        final GroupGson group = new GroupGson();
        group.groupId = userLeaveGroup.groupId;
        group.groupName = userLeaveGroup.groupName;
        group.groupUrl = userLeaveGroup.groupUrl;

        final User userLG = getUser(serverMessageFrame.from);
        userLG.groups.remove(group);
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Same as the status text handler, but it also stores the emoticon and splits around
     * "{%statuscontent%}".
     */
    public void userChangeStatusMixedHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        final MessageData.UserChangeStatusMixed userChangeStatusMixed = (MessageData.UserChangeStatusMixed) serverMessageFrame
                .getMessageData();

        final User userCSM = getUser(serverMessageFrame.from);
        userCSM.statusEmoticonSrc = userChangeStatusMixed.statusEmoticonSrc;
        userCSM.statusEmoticon = userChangeStatusMixed.statusEmoticon;
        userCSM.statusText = userChangeStatusMixed.statusText;

        separateStatusContent(message, serverMessageFrame, userChangeStatusMixed.statusText, "{%statuscontent%}");
        message.setStatusEmotURL(userCSM.statusEmoticonSrc);
        message.setMsgType(Message.USER_CHANGED_STATUS_MSG);
    }

    /**
     * Three outcomes. A missing "response" key or any value other than true means refusal, and a
     * live frame then closes the chat. A true value moves the chat to in progress unless it is
     * already closed. An accepted response keeps the system text type set by initServersMessage.
     */
    public void userInvitationResponseHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {

        final Chat chat = mChatMap.get(serverMessageFrame.chatId);

        initServersMessage(message, serverMessageFrame);
        if (!serverMessageFrame.data.containsKey("response")) {
            // A response without the 'response' key is treated as negative.
            if (!fake) {
                chat.setChatStatus(Chat.ChatStatus.CHAT_CLOSED);
            }
            message.setMsgType(Message.REFUSED_INVITATION);
        } else {
            // equals(true) compares against Boolean.TRUE, so only a boolean true accepts. A string
            // "true" counts as refusal.
            if (serverMessageFrame.data.get("response").equals(true)) {
                if (chat.getChatStatus() != Chat.ChatStatus.CHAT_CLOSED) {
                    chat.setChatStatus(Chat.ChatStatus.CHAT_IN_PROGRESS);
                }
            } else {
                if (!fake) {
                    chat.setChatStatus(Chat.ChatStatus.CHAT_CLOSED);
                }
                message.setMsgType(Message.REFUSED_INVITATION);
            }
        }
    }

    /**
     * Unlike the invitation handler, this closes the chat and drops its game for replayed frames
     * as well.
     */
    public void userCloseChatHandler(final ServerMessageFrameGson serverMessageFrame, final Message message,
            final boolean fake) {
        final Chat chat = mChatMap.get(serverMessageFrame.chatId);

        chat.setChatStatus(Chat.ChatStatus.CHAT_CLOSED);

        initServersMessage(message, serverMessageFrame);
        message.setMsgType(Message.USER_CLOSED_CHAT);
        chat.setGame(null);

        EventBus.getDefault().post(new Events.HideAllGameViewEvent(chat.getChatId()));

    }

    /**
     * Shows the wait notice as system text. addMessageToChat also leaves chatWait frames out of
     * the new-message count.
     */
    public void chatWaitHandler(final ServerMessageFrameGson serverMessageFrame, final Message message,
            final boolean fake) {
        initServersMessage(message, serverMessageFrame);
    }

    /**
     * Uses the accepted-invitation type, which addMessageToChat also leaves out of the count.
     */
    public void chatWelcomeHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {

        message.setStatusDescription1(serverMessageFrame.message.value);
        message.setMsgType(Message.ACCEPTED_INVITATION);
    }

    /**
     * Expects at least three questions in the result. Answer maps are keyed "to" and "from". If
     * the current user has id 7 and the frame goes from 9 to 7, the user's answers are read under
     * "to" and the interlocutor's under "from". Each answer becomes a yes flag by comparing it
     * with YES_GAME_ANSWER.
     */
    public void gameWAIResultResponseHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {

        final MessageData.GameWAIResultResponse gameWAIResultResponse = (MessageData.GameWAIResultResponse) serverMessageFrame
                .getMessageData();
        final WAIQuestionGson[] questions = gameWAIResultResponse.questions;
        final Chat chat = mChatMap.get(serverMessageFrame.chatId);
        final User interlocutor = TalkIoApplication.getInstance().getUsersManager().getUser(chat.getUserId());
        final UserDataGson userData = mSessionManager.getUserData();
        final String locale = i18nFromJavaScript.getValidatedLocale(TalkIoApplication.getInstance());
        final String userIndex = (serverMessageFrame.to == userData.userId) ? "to" : "from";
        final String interlocutorIndex = (serverMessageFrame.from == userData.userId) ? "to" : "from";

        message.setSysTextMsg(serverMessageFrame.message.value);
        message.setMyAvatarUrl(userData.userAvatar);
        message.setOtherAvatarUrl(interlocutor.avatarChat);

        message.setWAIFirstQuestion(questions[0].getQuestion(userData.sex, locale));
        message.setWAISecondQuestion(questions[1].getQuestion(userData.sex, locale));
        message.setWAIThirdQuestion(questions[2].getQuestion(userData.sex, locale));

        message.setWAIMyAnswerFirst(questions[0].userAnswer.get(userIndex) == Constants.YES_GAME_ANSWER);
        message.setWAIMyAnswerSecond(questions[1].userAnswer.get(userIndex) == Constants.YES_GAME_ANSWER);
        message.setWAIMyAnswerThird(questions[2].userAnswer.get(userIndex) == Constants.YES_GAME_ANSWER);

        message.setWAIOtherAnswerFirst(questions[0].userAnswer.get(interlocutorIndex) == Constants.YES_GAME_ANSWER);
        message.setWAIOtherAnswerSecond(questions[1].userAnswer.get(interlocutorIndex) == Constants.YES_GAME_ANSWER);
        message.setWAIOtherAnswerThird(questions[2].userAnswer.get(interlocutorIndex) == Constants.YES_GAME_ANSWER);

        message.setMsgType(Message.CHAT_GAME_WAI_RESULT);

        // NOTE: Process pending game - if exists
        if (null != chat.getGame() && chat.getGame().gameId == gameWAIResultResponse.gameId) {

            chat.setGameDateAt(chat.getGame().type, new Date().getTime() + 30000L);

            EventBus.getDefault().post(new Events.RefreshGameCounterEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameWaitViewEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameQuestionEvent(serverMessageFrame.chatId));

            EventBus.getDefault().post(
                    new Events.ShowWaitingForApprovalView(serverMessageFrame.chatId, chat.getGame().type, false));

            chat.setGame(null);

        }
    }

    /**
     * Uses only the first question. Stored answers are 1-based option numbers, so an answer of 2
     * is looked up as option index 1. Both answers are localized with the current user's sex and
     * locale.
     */
    public void gameWYRResultResponseHandler(final ServerMessageFrameGson serverMessageFrame, final Message message,
            boolean fake) {

        final MessageData.GameWYRResultResponse gameWYRResultResponse = (MessageData.GameWYRResultResponse) serverMessageFrame
                .getMessageData();
        final WYRQuestionGson[] questions = gameWYRResultResponse.questions;
        final Chat chat = mChatMap.get(serverMessageFrame.chatId);
        final User interlocutor = TalkIoApplication.getInstance().getUsersManager().getUser(chat.getUserId());
        final UserDataGson userData = mSessionManager.getUserData();
        final String locale = i18nFromJavaScript.getValidatedLocale(TalkIoApplication.getInstance());
        final String userIndex = (serverMessageFrame.to == userData.userId) ? "to" : "from";
        final String interlocutorIndex = (serverMessageFrame.from == userData.userId) ? "to" : "from";

        message.setSysTextMsg(questions[0].getQuestion(userData.sex, locale));
        message.setMyAvatarUrl(userData.userAvatar);
        message.setOtherAvatarUrl(interlocutor.avatarChat);

        message.setWYRIsSame(questions[0].userAnswer.get(userIndex) == questions[0].userAnswer.get(interlocutorIndex));
        message.setWYRMyAnswer(questions[0].getAnswer(userData.sex, locale,
                questions[0].userAnswer.get(userIndex) - 1));
        message.setWYROtherAnswer(questions[0].getAnswer(userData.sex, locale, questions[0].userAnswer
                .get(interlocutorIndex) - 1));

        message.setMsgType(Message.CHAT_GAME_WYR_RESULT);

        // NOTE: Process pending game - if exists
        if (null != chat.getGame() && chat.getGame().gameId == gameWYRResultResponse.gameId) {

            // Same pending-game handling as the WAI result: next game of this type 30000 ms from
            // now, views swapped, game cleared last.
            chat.setGameDateAt(chat.getGame().type, new Date().getTime() + 30000L);

            EventBus.getDefault().post(new Events.RefreshGameCounterEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameWaitViewEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameQuestionEvent(serverMessageFrame.chatId));

            EventBus.getDefault().post(
                    new Events.ShowWaitingForApprovalView(serverMessageFrame.chatId, chat.getGame().type, false));

            chat.setGame(null);

        }
    }

    /**
     * Uses only the first question. The raw answers are stored as they are, and the localized
     * question is set both as the system line and as the question field.
     */
    public void gameIFResultResponseHandler(final ServerMessageFrameGson serverMessageFrame, final Message message,
            boolean fake) {

        final MessageData.GameIFResultResponse gameIFResultResponse = (MessageData.GameIFResultResponse) serverMessageFrame
                .getMessageData();
        final IFQuestionGson question = gameIFResultResponse.questions[0];
        final Chat chat = mChatMap.get(serverMessageFrame.chatId);
        final User interlocutor = TalkIoApplication.getInstance().getUsersManager().getUser(chat.getUserId());
        final UserDataGson userData = mSessionManager.getUserData();
        final String locale = i18nFromJavaScript.getValidatedLocale(TalkIoApplication.getInstance());
        final String userIndex = (serverMessageFrame.to == userData.userId) ? "to" : "from";
        final String interlocutorIndex = (serverMessageFrame.from == userData.userId) ? "to" : "from";

        message.setSysTextMsg(question.getQuestion(userData.sex, locale));
        message.setMyAvatarUrl(userData.userAvatar);
        message.setOtherAvatarUrl(interlocutor.avatarChat);

        message.setIFMyAnswer(question.userAnswer.get(userIndex));
        message.setIFOtherAnswer(question.userAnswer.get(interlocutorIndex));
        message.setIFQuestion(question.getQuestion(userData.sex, locale));

        message.setMsgType(Message.CHAT_GAME_CQ_RESULT);

        // NOTE: Process pending game - if exists
        if (null != chat.getGame() && chat.getGame().gameId == gameIFResultResponse.gameId) {

            // Same pending-game handling as the other game results. The game is cleared only after
            // its type has been read for the approval view.
            chat.setGameDateAt(chat.getGame().type, new Date().getTime() + 30000L);

            EventBus.getDefault().post(new Events.RefreshGameCounterEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameWaitViewEvent(serverMessageFrame.chatId));
            EventBus.getDefault().post(new Events.HideGameQuestionEvent(serverMessageFrame.chatId));

            EventBus.getDefault().post(
                    new Events.ShowWaitingForApprovalView(serverMessageFrame.chatId, chat.getGame().type, false));

            chat.setGame(null);

        }
    }

    /**
     * Reached only when reflection finds no public handler for the frame's type. Shows the
     * translated text as a plain system message.
     */
    public void noMethodFoundHandler(ServerMessageFrameGson serverMessageFrame, Message message, boolean fake) {
        LogUtils.LOGE("addMessageToChat", serverMessageFrame.getMessageType().toString()
                + " doesn't exists in MessageType.");
        message.setStatusDescription1(serverMessageFrame.message.value);
        message.setMsgType(Message.SYSTEM_TXT_MSG);
    }

    /**
     * Sets the chat's preview text and asks the chat list to refresh.
     */
    private void updateLastMessage(final Chat chat, final String value) {
        chat.setLastMessage(value);
        EventBus.getDefault().post(new Events.RefreshChatListEvent());
    }

    /**
     * Needs the placeholder exactly once with text after it. "X set {%statustext%} now" gives "X
     * set ", the quoted status and " now". String.split drops trailing empty parts, so a
     * placeholder at the end yields one part. Then, as with none or several placeholders, the
     * error is logged and no descriptions are set.
     */
    private void separateStatusContent(Message message, ServerMessageFrameGson serverMessageFrame, String statusText,
            String spliter) {
        String[] sysMsg = serverMessageFrame.message.value.split(Pattern.quote(spliter));
        if (sysMsg.length != 2) {
            LogUtils.LOGE(TAG, "sysMsg.length != 2 !!!");
            LogUtils.LOGE(TAG, "sysMsg=" + serverMessageFrame.message.value + "  spliter=" + spliter);
        } else {
            message.setStatusDescription1(sysMsg[0]);
            message.setStatusDescription2("\"" + statusText + "\"");
            message.setStatusDescription3(sysMsg[1]);
        }
    }

    /**
     * The shared default for notice handlers: translated text as the first description with the
     * system text type. Handlers needing another type set it afterwards.
     */
    private void initServersMessage(Message message, ServerMessageFrameGson serverMessageFrame) {
        message.setStatusDescription1(serverMessageFrame.message.value);
        message.setMsgType(Message.SYSTEM_TXT_MSG);
    }

    /**
     * Looks the user up in the application's users manager and returns null, after logging, when
     * no record exists.
     */
    private User getUser(final int id) {
        final User user = TalkIoApplication.getInstance().getUsersManager().getUser(id);
        if (null == user) {
            LogUtils.LOGE(TAG, "UsersManager doesn't have User with id=" + id);
        }
        return user;
    }

    /**
     * Creates new chat object and adds it to user chat map
     * 
     * @param user
     *            user that is in this chat context, should be not null
     */
    public synchronized Chat createChat(int chatId, User user, String chatWallpaper) {
        // Registers the user if the manager has none with this id. The avatar is then copied, so
        // an existing record also takes the incoming avatar.
        if (mUsersManager.getUser(user.id) == null) {
            mUsersManager.addUser(user);
        }
        mUsersManager.getUser(user.id).avatarChat = user.avatarChat;
        // Reuses an existing chat for this id. A chat still holding INVALID_USER_ID gets this user
        // assigned. The wallpaper is overwritten in every case.
        Chat chat = mChatMap.get(chatId);
        if (chat == null) {
            chat = new Chat(chatId, user.id);
            mChatMap.put(chatId, chat);
        } else if (chat.getUserId() == Constants.INVALID_USER_ID) {
            // NOTE: Chat exists but has no user assigned yet
            chat.setUserId(user.id);
        }
        chat.setChatWallpaper(chatWallpaper);
        return chat;
    }

    public synchronized Chat createChat(ChatGson chatGson) {
        // Always builds a fresh Chat from the API data. The put below replaces any chat already
        // stored under the same id, with its messages.
        Chat chat = new Chat();
        chat.updateFromGson(chatGson);

        // Add user in chat to UsersManager if missing
        UsersManager usersManager = TalkIoApplication.getInstance().getUsersManager();
        User user = usersManager.getUser(chatGson.userId);
        if (user == null) {
            // Adds a User built from the chat data when the application's users manager has none
            // for this chat's user id.
            User newUser = new User(chatGson);
            usersManager.addUser(newUser);
        }

        // Post chat history entries as fake server message events
        if (chatGson.chatHistory != null) {
            for (ChatHistoryEntryGson chatHistoryEntryGson : chatGson.chatHistory.values()) {
                try {
                    // Each history entry is wrapped in two array levels, the shape passed to
                    // ServerMessageEvent here, and posted as its own event.
                    JSONArray jsonArray = new JSONArray("[[" + chatHistoryEntryGson.toJsonObject().toString() + "]]");
                    Events.ServerMessageEvent event = new Events.ServerMessageEvent(jsonArray);
                    // Flags the event as replayed history rather than a live frame.
                    event.mFakeEvent = true;
                    EventBus.getDefault().post(event);
                } catch (JSONException e) {
                    // A malformed entry is logged and skipped, and the remaining entries are still
                    // posted.
                    LogUtils.LOGE(TAG, "", e);
                }
            }
        }

        mChatMap.put(chat.getChatId(), chat);

        return chat;
    }

    public synchronized Chat getChat(int chatId) {
        // Returns null for an unknown chat id.
        return mChatMap.get(chatId);
    }

    /**
     * Returns the first chat with this user that is in progress or awaiting an invitation. Chats
     * are visited in ascending chat id order, so the lowest such id wins. Returns null, with a
     * warning, when none match.
     */
    public synchronized Chat getOpenChatFromUser(final int userId) {
        for (int i = 0; i < mChatMap.size(); i++) {
            Chat chat = mChatMap.valueAt(i);
            if (chat.getUserId() == userId) {
                if (chat.getChatStatus() == Chat.ChatStatus.CHAT_IN_PROGRESS
                        || chat.getChatStatus() == Chat.ChatStatus.CHAT_INVITATION) {
                    return chat;
                }
            }
        }
        LogUtils.LOGW("getOpenChatFromUser", "mChatMap doesn't have chat with " + "userId=" + userId);
        return null;
    }

    public synchronized void deleteChat(int chatId) {
        // Removing an id that is not present does nothing.
        mChatMap.remove(chatId);
    }

    /**
     * Only the map is new. The Chat objects are shared, so changes to a Chat show through both
     * maps.
     */
    public synchronized SparseArray<Chat> getCopyOfChats() {
        SparseArray<Chat> chatSparseArray = new SparseArray<>(mChatMap.size());
        for (int i = 0; i < mChatMap.size(); i++) {
            Integer key = mChatMap.keyAt(i);
            chatSparseArray.put(key, mChatMap.get(key));
        }
        return chatSparseArray;
    }

    /**
     * Resets translations, clears every chat's messages, then empties the map. The invitation skip
     * set is kept.
     */
    public synchronized void clear() {
        getI18n().clear();
        clearMessages();
        mChatMap.clear();
    }

    public synchronized void clearMessages() {
        // Keeps every chat and its status, and empties only its messages.
        for (int i = 0; i < mChatMap.size(); i++) {
            Integer key = mChatMap.keyAt(i);
            Chat chat = mChatMap.get(key);
            chat.clearMessages();
        }
    }

    /**
     * Returns matching chats in ascending chat id order, or an empty list when none match.
     */
    public synchronized List<Chat> getChatsByStatus(Chat.ChatStatus chatStatus) {
        List<Chat> chats = new ArrayList<>();
        for (int i = 0; i < mChatMap.size(); i++) {
            Integer key = mChatMap.keyAt(i);
            Chat chat = mChatMap.get(key);
            if (chat.getChatStatus() == chatStatus) {
                chats.add(chat);
            }
        }
        return chats;
    }
}
