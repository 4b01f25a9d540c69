/*
 * Defines the message objects that parts of the app hand to one another. Events itself cannot be
 * instantiated; each static nested class bundles a few values set once in its constructor and has
 * no behaviour of its own. Classes with no fields carry meaning only through their type. The
 * ServerEvent family wraps a JSONArray unchanged, with each subclass differing only in its type,
 * and adds a mutable mFakeEvent flag. Most fields are final, but several classes expose plain
 * public fields that any holder of an instance can reassign after creation.
 */
package io.talk.beta.talkiomobile.events;

import android.location.Address;
import android.os.Bundle;

import io.talk.beta.talkiomobile.api.ApiAsyncTask;
import io.talk.beta.talkiomobile.api.ApiResult;
import io.talk.beta.talkiomobile.model.Chat;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * The outer class only serves as a namespace; every nested class is static, so none needs an
 * Events instance to be created.
 */
public class Events
{
  /**
   * The private, empty constructor keeps Events from being instantiated from outside, leaving only
   * its nested classes to construct.
   */
  private Events()
  {}

  /**
   * Carries only the user id as a primitive int, so an absent user cannot be expressed as null; a
   * caller must pick some id value.
   */
  public static class PostUserChangedAvatarStickyUiEvent
  {
    public final int mUserId;

    public PostUserChangedAvatarStickyUiEvent(int userId)
    {
      mUserId = userId;
    }
  }


  /**
   * Has no fields, so the class of the instance is the whole message and any two instances are
   * interchangeable.
   */
  public static class HideEmoticonsKeyboardUiEvent
  {}

  public static class RefreshLanguagesInFilterStickyUiEvent
  {}

  public static class EmoticonClickedEvent
  {
    public final String mEmoticonText;

    public EmoticonClickedEvent(String mEmoticonText)
    {
      // The parameter shares the field's name, so the this qualifier is required; without it the
      // parameter would be assigned to itself and the final field would stay unassigned, which the
      // compiler rejects.
      this.mEmoticonText = mEmoticonText;
    }
  }

  /**
   * Like every ServerEvent subclass here, it adds nothing but its type and passes the JSONArray
   * straight to the ServerEvent constructor unchanged.
   */
  public static class ServerGameAnswerDeliveryStatusEvent extends ServerEvent
  {

    public ServerGameAnswerDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class SendGameAnswerEvent
  {
    public final Chat mChat;
    /**
     * Boxed Integer, so null can be stored when there is no current question id; reading it into
     * an int without a null check would throw.
     */
    public final Integer mCurrentQuestionId;
    /**
     * Declared as Object, so an answer of any type can be carried; a receiver must check or cast
     * it to the type it expects.
     */
    public final Object mAnswer;

    public SendGameAnswerEvent(Chat mChat, Integer mCurrentQuestionId, Object mAnswer)
    {
      this.mChat = mChat;
      this.mCurrentQuestionId = mCurrentQuestionId;
      this.mAnswer = mAnswer;
    }
  }

  public static class UnregisterPushEvent
  {}

  public static class RegisterForPushEvent
  {}

  public static class UpdateNotificationEvent
  {
    /**
     * The two counters are independent and stored exactly as passed, with no check that either is
     * non-negative.
     */
    public final int mCount;
    public final int mInvitationsCount;

    public UpdateNotificationEvent(int count, int invitationsCount)
    {
      this.mCount = count;
      this.mInvitationsCount = invitationsCount;
    }
  }

  public static class RefreshVerticalGalleryStickyUiEvent
  {

  }

  /**
   * Four constructors fill the same three fields in two forms. The text forms set mTextResourceId
   * to null, the resource-id forms set mText to an empty string, and forms without a length use 0.
   * For example, new ShowShortToastEvent("Saved") gives mText "Saved", mTextResourceId null and
   * mLength 0.
   */
  public static class ShowShortToastEvent
  {
    public final String mText;
    /**
     * Boxed so that null can mark the text form. Passing null to a resource-id constructor also
     * leaves it null, so that case cannot be told apart from the text form by this field alone.
     */
    public final Integer mTextResourceId;
    public final int mLength;

    public ShowShortToastEvent(String text, int length)
    {
      mText = text;
      mLength = length;
      mTextResourceId = null;
    }

    public ShowShortToastEvent(String text)
    {
      mText = text;
      mLength = 0;
      mTextResourceId = null;
    }

    public ShowShortToastEvent(Integer textResourceId, int length)
    {
      // An empty string rather than null, so mText is never null in the resource-id forms.
      mText = "";
      mLength = length;
      mTextResourceId = textResourceId;
    }

    public ShowShortToastEvent(Integer textResourceId)
    {
      mText = "";
      mLength = 0;
      mTextResourceId = textResourceId;
    }
  }

  public static class ReportAbuseChatEvent
  {
    public final int mChatId;
    public final int mAbuseId;

    /**
     * Both ids are stored as given; nothing here checks that the abuse id matches any known kind.
     */
    public ReportAbuseChatEvent(int chatId, int abuseId)
    {
      this.mChatId = chatId;
      this.mAbuseId = abuseId;
    }
  }

  public static class DisconnectSocketsEvent
  {
    public DisconnectSocketsEvent()
    {
    }
  }

  public static class LocationChosenStickyUiEvent
  {
    public final String mAddress;
    public final double mLatitude;
    public final double mLongitude;

    /**
     * No range checks are made; latitude and longitude are stored exactly as passed, together with
     * the free-form address string.
     */
    public LocationChosenStickyUiEvent(String address, double latitude,
      double longitude)
    {
      mAddress = address;
      mLatitude = latitude;
      mLongitude = longitude;
    }
  }

  public static class GetLocationsBasedOnQueryEvent
  {
    public final String mLocationQuery;

    public GetLocationsBasedOnQueryEvent(String mLocationQuery)
    {
      this.mLocationQuery = mLocationQuery;
    }
  }

  public static class PickLocationStickyUiEvent
  {
    public final String mLocation;
    public final List<Address> mAddresses;

    public PickLocationStickyUiEvent(String mLocation, List<Address> mAddresses)
    {
      this.mLocation = mLocation;
      // The list is stored by reference, not copied, so changes the sender makes to it afterwards
      // are visible to whoever reads mAddresses.
      this.mAddresses = mAddresses;
    }
  }

  public static class NewVersionAvailableStickyUiEvent
  {
    public final String mCurrentVersion;
    public final String mNewestVersion;

    /**
     * Both version strings are stored as given; no comparison between them happens in this class.
     */
    public NewVersionAvailableStickyUiEvent(String mCurrentVersion,
      String mNewestVersion)
    {
      this.mCurrentVersion = mCurrentVersion;
      this.mNewestVersion = mNewestVersion;
    }
  }

  public static class VersionTooLowStickyUiEvent
  {
    public final String mCurrentVersion;
    public final String mAndroidMinVersion;

    public VersionTooLowStickyUiEvent(String mCurrentVersion,
      String mAndroidMinVersion)
    {
      this.mCurrentVersion = mCurrentVersion;
      this.mAndroidMinVersion = mAndroidMinVersion;
    }
  }

  public static class RefreshUserGroupsStickyUiEvent
  {
    public final int mUserId;

    public RefreshUserGroupsStickyUiEvent(int userId)
    {
      mUserId = userId;
    }
  }

  public static class StopIdleWaitEvent
  {

  }


  public static class StartIdleWaitEvent
  {
  }

  public static class StartUploadImageEvent
  {
    public final Bundle mBundle;

    /**
     * The Bundle is kept by reference, so its contents can still change after the event is
     * created.
     */
    public StartUploadImageEvent(Bundle bundle)
    {
      this.mBundle = bundle;
    }
  }

  public static class StartGetChatArchiveEvent
  {
    public final Integer mChatId;
    public final String mMessageHash;
    public final boolean mShowProgress;

    /**
     * The chat id is boxed and may be null, the hash may be null, and the boolean is always set
     * explicitly because there is no default.
     */
    public StartGetChatArchiveEvent(Integer gotChatId, String gotMessageHash, boolean gotShowProgress)
    {
      mChatId = gotChatId;
      mMessageHash = gotMessageHash;
      mShowProgress = gotShowProgress;
    }
  }

  public static class SetChatShowEvent
  {
    public final Integer mChatId;
    public final boolean mShown;

    /**
     * The boolean parameter show is stored as mShown; the chat id is boxed and may be null.
     */
    public SetChatShowEvent(Integer chatId, boolean show)
    {
      mChatId = chatId;
      mShown = show;
    }
  }

  public static class ConnectEvent
  {
  }

  public static class ShowChatStickyUiEvent
  {
    public final int mChatId;

    public ShowChatStickyUiEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  public static class CheckMismatchStickyEvent
  {
    public final int mChatId;

    public CheckMismatchStickyEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  /**
   * The three ImageCropped classes each hold one final path string; only their class differs, so a
   * check by type tells them apart.
   */
  public static class ImageCroppedStickyUI_ForMyProfileFragmentEvent
  {
    public final String mPath;

    public ImageCroppedStickyUI_ForMyProfileFragmentEvent(String path)
    {
      this.mPath = path;
    }
  }

  public static class ImageCroppedStickyUI_ForEditStatusFragmentEvent
  {
    public final String mPath;

    public ImageCroppedStickyUI_ForEditStatusFragmentEvent(String path)
    {
      this.mPath = path;
    }
  }

  public static class ImageCroppedStickyUIEvent
  {
    public final String mPath;

    public ImageCroppedStickyUIEvent(String path)
    {
      this.mPath = path;
    }
  }

  public static class StartEditProfileEvent
  {
    public final Bundle mBundle;

    public StartEditProfileEvent(Bundle bundle)
    {
      this.mBundle = bundle;
    }
  }

  public static class PingEvent
  {
  }

  public static class NewQueryStickyUiEvent
  {
    public final boolean mContinue;

    public NewQueryStickyUiEvent(boolean continueQuery)
    {
      mContinue = continueQuery;
    }
  }

  public static class HideInvitationFragmentEvent
  {
    public final int mChatId;

    public HideInvitationFragmentEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  public static class InvitationAcceptedOrRejectedEvent
  {
    public final Chat mChat;
    public final boolean mIfAccepted;

    /**
     * mIfAccepted records which of the two outcomes happened; the Chat is kept by reference, not
     * copied.
     */
    public InvitationAcceptedOrRejectedEvent(Chat chat, boolean ifAccepted)
    {
      this.mChat = chat;
      this.mIfAccepted = ifAccepted;
    }
  }

  public static class InviteUserEvent
  {
    public final int mUserId;

    public InviteUserEvent(int userId)
    {
      this.mUserId = userId;
    }
  }

  public static class RefreshGridStickyUiEvent
  {
    public final boolean mResetPosition;

    /**
     * A single flag; when true, the receiver is told to reset the grid position rather than keep
     * it.
     */
    public RefreshGridStickyUiEvent(boolean mResetPosition)
    {
      this.mResetPosition = mResetPosition;
    }
  }

  public static class CancelTaskStickyEvent
  {
    /**
     * Holds only the ApiResult, unlike AfterTaskStickyEvent, which also keeps the task that
     * produced its result.
     */
    public final ApiResult mResult;

    public CancelTaskStickyEvent(ApiResult result)
    {
      this.mResult = result;
    }
  }

  /*
   * Carries the result of one finished task together with the task itself.
   */
  public static class AfterTaskStickyEvent
  {
    public final ApiResult mResult;
    /**
     * Keeps the task reference next to its result, so a receiver can compare it with a task
     * instance it holds.
     */
    public final ApiAsyncTask mTask;

    public AfterTaskStickyEvent(ApiResult result, ApiAsyncTask task)
    {
      this.mResult = result;
      this.mTask = task;
    }
  }

  public static class SendMessageEvent
  {
    public final Integer mChatId;
    public final String mMessage;

    /**
     * The chat id is boxed and may be null; the message text is stored as passed.
     */
    public SendMessageEvent(Integer chatId, String message)
    {
      this.mChatId = chatId;
      this.mMessage = message;
    }
  }

  public static class ShowInvitationEvent
  {
    public final Chat mChat;

    public ShowInvitationEvent(Chat chat)
    {
      this.mChat = chat;
    }
  }

  public static class RefreshChatStickyUiEvent
  {
    public final int mChatId;

    public RefreshChatStickyUiEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  public static class ServerGameCancelDeliveryStatusEvent extends ServerEvent
  {

    public ServerGameCancelDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerGameInvitationResponseEvent extends ServerEvent
  {
    public ServerGameInvitationResponseEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerGameInvitationResponseDeliveryStatusEvent extends
    ServerEvent
  {
    public ServerGameInvitationResponseDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }


  public static class ServerGameInvitationEvent extends ServerEvent
  {
    public ServerGameInvitationEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerUnregisterPushDeliveryStatusEvent extends ServerEvent
  {

    public ServerUnregisterPushDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerRegisterPushDeliveryStatusEvent extends ServerEvent
  {

    public ServerRegisterPushDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerAuthenticationResponseEvent extends ServerEvent
  {

    public ServerAuthenticationResponseEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerMessageEvent extends ServerEvent
  {

    public ServerMessageEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerInvitationEvent extends ServerEvent
  {

    public ServerInvitationEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerResponseCloseChatDeliveryStatusEvent extends
    ServerEvent
  {

    public ServerResponseCloseChatDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerMessageUpdateEvent extends ServerEvent
  {
    public ServerMessageUpdateEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerMessageDeliveryStatusEvent extends ServerEvent
  {

    public ServerMessageDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerSubscribeOnlineEvent extends ServerEvent
  {

    public ServerSubscribeOnlineEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerInvitationResponseDeliveryStatusEvent extends
    ServerEvent
  {

    public ServerInvitationResponseDeliveryStatusEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  public static class ServerGameCancelEvent extends ServerEvent
  {

    public ServerGameCancelEvent(JSONArray jsonArray)
    {
      super(jsonArray);
    }
  }

  /**
   * Base of all Server events: it holds one JSONArray, fixed at construction, and a flag. The
   * protected constructor means only subclasses create instances, and each shown subclass just
   * forwards its argument.
   */
  public static abstract class ServerEvent
  {
    /**
     * Only the reference is final; the JSONArray itself stays mutable, so anyone holding the event
     * can change its contents.
     */
    public final JSONArray mJSONArray;
    /**
     * Not final and not set by any constructor, so it stays false unless code changes it after
     * construction.
     */
    public boolean mFakeEvent = false;

    protected ServerEvent(JSONArray jsonArray)
    {
      this.mJSONArray = jsonArray;
    }
  }

  public static class CloseChatEvent
  {
    public final int mChatId;

    public CloseChatEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  public static class CloseChatFragmentEvent
  {
    public final int mChatId;

    public CloseChatFragmentEvent(int chatId)
    {
      this.mChatId = chatId;
    }
  }

  public static class RegistrationSuccessEvent
  {
    /**
     * Like the two Login success events below, this holds one final message string and has no m
     * prefix on its field name.
     */
    public final String message;

    public RegistrationSuccessEvent(String message)
    {
      this.message = message;
    }
  }

  public static class CloseAllEvent
  {

  }

  public static class RefreshChatListStickyUiEvent
  {
    public final int mNewMessagesCount;

    public RefreshChatListStickyUiEvent(int newMessagesCount)
    {
      this.mNewMessagesCount = newMessagesCount;
    }
  }

  public static class RefreshChatListEvent
  {
  }

  public static class ShowNextInvitationEvent
  {
  }

  public static class StartGetChatsEvent
  {
  }

  public static class RefreshUserDataStickyUI_ForUsersGridFragmentEvent
  {
  }

  public static class RefreshUserDataStickyUI_ForMyProfileFragmentEvent
  {
  }

  public static class RefreshUserDataStickyUI_ForEditStatusFragmentEvent
  {
  }

  public static class RefreshUserDataEvent
  {
  }

  public static class CloseEditStatusFragment
  {
  }

  public static class EndGetChatsStickyUiEvent
  {
  }

  public static class RefreshLoggedUserDataStickyEvent
  {
  }

  public static class RefreshChatHistoryGridEvent
  {
  }

  public static class DownloadNextChatHistoryPageEvent
  {
  }

  public static class LogoutSuccessEvent
  {
  }

  public static class LoginWithFacebookTokenSuccessEvent
  {
    public final String message;

    public LoginWithFacebookTokenSuccessEvent(String message)
    {
      this.message = message;
    }
  }

  public static class LoginSuccessEvent
  {
    public final String message;

    public LoginSuccessEvent(String message)
    {
      this.message = message;
    }
  }

  public static class MessageDeliveredStickyEvent
  {

    /**
     * These fields are public and not final, and the Date is a mutable object stored by reference,
     * so every field can change after creation.
     */
    public int chatId;
    public String hash;
    public Date datetime;

    public MessageDeliveredStickyEvent(int chatId, String hash, Date datetime)
    {
      this.chatId = chatId;
      this.hash = hash;
      this.datetime = datetime;
    }

  }

  public static class LostSessionStickyEvent
  {

  }

  public static class SetVisibilityOfDistanceSeekBar
  {

    /**
     * The int is stored as given; nothing here restricts it to any particular set of values, and
     * the field can be reassigned later.
     */
    public int visibility;

    public SetVisibilityOfDistanceSeekBar(int visibility)
    {
      this.visibility = visibility;
    }
  }

  public static class InvitationDeliveryStatusUIEvent
  {

    public int chatId;
    public boolean response;

    /**
     * Both fields are public and non-final, so a holder of the event can overwrite the chat id or
     * response after creation.
     */
    public InvitationDeliveryStatusUIEvent(int chatId, boolean response)
    {
      this.chatId = chatId;
      this.response = response;
    }

  }

  public static class RefreshSidemenuFragmentStickyUiEvent
  {

  }

  public static class ResendMessageEvent
  {

    public JSONArray json;
    public String param;

    /**
     * The constructor takes param before json, the reverse of the field declaration order; both
     * are stored by reference and can be reassigned.
     */
    public ResendMessageEvent(String param, JSONArray json)
    {
      this.json = json;
      this.param = param;
    }

  }

  public static class RefreshUserDataStickyUI_ForSettingsFragment
  {

  }


  public static class RefreshDialogStickyUiEvent
  {
    public final boolean show;

    /**
     * The single final flag chooses between showing and not showing; it has no default and must be
     * given.
     */
    public RefreshDialogStickyUiEvent(boolean show)
    {
      this.show = show;
    }
  }

  public static class SendGameInvitationResponseEvent
  {
    public final Chat chat;
    public final int gameId;
    public final boolean response;

    /**
     * The Chat is kept by reference; gameId and response are primitives, so neither can be null.
     */
    public SendGameInvitationResponseEvent(Chat chat, int gameId, boolean response)
    {
      this.chat = chat;
      this.gameId = gameId;
      this.response = response;
    }
  }

  public static class SendGameCancelEvent
  {
    public final int chatId;
    public final int gameId;

    public SendGameCancelEvent(int chatId, int gameId)
    {
      this.chatId = chatId;
      this.gameId = gameId;
    }
  }

  public static class RevokeGameInvitationEvent
  {
    public final int chatId;
    public final int gameType;

    /**
     * Holds a game type rather than the game id that SendGameCancelEvent carries; both values are
     * stored without checks.
     */
    public RevokeGameInvitationEvent(int chatId, int gameType)
    {
      this.chatId = chatId;
      this.gameType = gameType;
    }
  }

  public static class HideGameInvitationEvent
  {
    public final int chatId;

    public HideGameInvitationEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class ShowGameInvitationEvent
  {
    public final int chatId;

    public ShowGameInvitationEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class WaitForInterlocutorEvent
  {
    public final int chatId;

    public WaitForInterlocutorEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class HideGameWaitViewEvent
  {
    public final int chatId;

    public HideGameWaitViewEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class HideGameInformationViewEvent
  {
    public final int gameType;
    public final int chatId;

    /**
     * Arguments come chat id first, while the fields are declared game type first. For example,
     * new HideGameInformationViewEvent(5, 2) gives chatId 5 and gameType 2.
     */
    public HideGameInformationViewEvent(int chatId, int gameType)
    {
      this.gameType = gameType;
      this.chatId = chatId;
    }
  }

  public static class ShowGameInformationViewEvent
  {
    public final int chatId;
    public final int gameType;
    public final int informationType;

    /**
     * The three ints are stored in argument order with no validation; informationType is a
     * separate value that sits beside gameType.
     */
    public ShowGameInformationViewEvent(int chatId, int gameType, int informationType)
    {
      this.chatId = chatId;
      this.gameType = gameType;
      this.informationType = informationType;
    }
  }

  public static class ShowGameQuestionEvent
  {
    public final int chatId;

    public ShowGameQuestionEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class HideGameQuestionEvent
  {
    public final int chatId;

    public HideGameQuestionEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class GameCancelEvent
  {
    public final int chatId;

    public GameCancelEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class RefreshGameCounterEvent
  {
    public final int chatId;

    public RefreshGameCounterEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class ShowWaitingForApprovalView
  {
    public final int chatId;
    public final int gameType;
    public final boolean showView;

    /**
     * The boolean showView is carried with the ids, so the same class can express both showing and
     * hiding the view.
     */
    public ShowWaitingForApprovalView(int chatId, int gameType, boolean showView)
    {
      this.chatId = chatId;
      this.gameType = gameType;
      this.showView = showView;
    }
  }

  /**
   * This and the three answer events after it have no fields; which answer was picked is encoded
   * only by which class is instantiated.
   */
  public static class OnYesSelectedWAIAnswerEvent {}

  public static class OnNoSelectedWAIAnswerEvent {}

  public static class OnFirstAnswerWYRSelectedEvent {}

  public static class OnSecondAnswerWYRSelectedEvent {}

  public static class OnSendAnswerIFSelectedEvent
  {
    public final String answer;

    public OnSendAnswerIFSelectedEvent(String answer)
    {
      this.answer = answer;
    }
  }

  public static class OnChatGameDialogBackPressedEvent
  {
    public final int gameType;

    /**
     * Holds only the game type, not a chat id, so the event alone does not identify which chat's
     * dialog was involved.
     */
    public OnChatGameDialogBackPressedEvent(int gameType)
    {
      this.gameType = gameType;
    }
  }

  public static class RefreshActionBarTitleEvent {}

  public static class OnChangedPasswordEvent
  {
    public final String newPass;

    public OnChangedPasswordEvent(String newPass)
    {
      this.newPass = newPass;
    }
  }

  public static class AfterUserEmailChangedEvent {}

  public static class CancelInvitationGameEvent
  {
    public final int chatId;
    public final int type;

    /**
     * The second value is named type here, where other game events name it gameType; it is stored
     * as passed.
     */
    public CancelInvitationGameEvent(int chatId, int type)
    {
      this.chatId = chatId;
      this.type = type;
    }
  }

  public static class AfterUserPassChangedEvent {}

  public static class ShowSuggestedNicksDialogEvent
  {
    public final String[] suggestedNicks;

    public ShowSuggestedNicksDialogEvent(String[] suggestedNicks)
    {
      // The array is stored by reference, not copied, so later writes to it by the sender are
      // visible to receivers.
      this.suggestedNicks = suggestedNicks;
    }
  }

  public static class HideAllGameViewEvent
  {
    /**
     * A boxed Integer filled from an int parameter, so it is non-null after construction; it is
     * public and non-final, however, so it can be set to null later.
     */
    public Integer chatId;

    public HideAllGameViewEvent(int chatId)
    {
      this.chatId = chatId;
    }
  }

  public static class ReloadUserLanguagesInApplication {}

  public static class ShowBannedDialog
  {
    public boolean show;

    /**
     * The flag is a public non-final field, so it can be changed after the event is built.
     */
    public ShowBannedDialog(boolean show)
    {
      this.show = show;
    }
  }

  public static class HideSettingsFragmentEvent {}

  public static class ReportAbuseUserEvent
  {
    public int userId;
    public int abuseId;

    /**
     * Unlike ReportAbuseChatEvent, these ids are public and non-final, so they can be reassigned
     * after construction.
     */
    public ReportAbuseUserEvent(int userId, int abuseId)
    {
      this.userId = userId;
      this.abuseId = abuseId;
    }
  }
}
