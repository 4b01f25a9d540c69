/*
 * Builds the app's HTTP client and runs each backend call with it. getHttpClient makes an Apache
 * HttpClient with a user agent, timeouts, gzip handling and one static cookie store. Each public
 * request method then creates an ApiExecutor around that client and an api handler, resolves an
 * endpoint, runs a GET or POST, and returns the handler's ApiResult merged with the caller's
 * bundle. An ApiException becomes the result it carries instead of propagating. Every endpoint
 * except the token one comes from the session manager's URL set. The cookie helpers share the
 * store, and the URL helpers rewrite avatar and emoticon size segments and make URLs absolute.
 */
package io.talk.beta.talkiomobile.api;

import static io.talk.beta.talkiomobile.utils.LogUtils.LOGD;
import static io.talk.beta.talkiomobile.utils.LogUtils.LOGE;
import static io.talk.beta.talkiomobile.utils.LogUtils.makeLogTag;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.api.ApiResult.ApiStatus;
import io.talk.beta.talkiomobile.managers.ChatHistoryCache;
import io.talk.beta.talkiomobile.managers.GridUsersCache;
import io.talk.beta.talkiomobile.managers.SessionManager;
import io.talk.beta.talkiomobile.model.Chat;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;
import io.talk.beta.talkiomobile.utils.IOUtils;
import io.talk.beta.talkiomobile.utils.i18nFromJavaScript;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class TalkIoHttpUtils {

	private static final String ENCODING_GZIP = "gzip";
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final int SECOND_IN_MILLIS = 1000;
	/**
	 * Sixty seconds, used both as the connect timeout and as the socket read timeout in
	 * getHttpClient.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * SECOND_IN_MILLIS;
	public static final String TALK_IO_USER_AGENT_PREFIX = "TalkIoMobile/Android/";
	private static final String TAG = makeLogTag(TalkIoHttpUtils.class);
	public static final String HTTP_PROTO = "http";
	public static final String HTTP_PREFIX = "http://";

	public static final String API_TOKEN_PATH = "/api/get-session";
	/**
	 * Read from the talkio.api.host system property, with a fallback, when the class loads. Used
	 * by the token URL and to make host-relative URLs absolute in getSanitizedUrl.
	 */
	public static final String API_HOST = System.getProperty("talkio.api.host", "messenger.example");

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Resolved once when the class loads, so TalkIoApplication.getInstance() must already return
	 * the application at that point. Every endpoint getter below reads its URL set from this
	 * manager.
	 */
	private static SessionManager mSessionManager = TalkIoApplication
			.getInstance().getSessionManager();

	/**
	 * One store shared by every client that getHttpClient returns, so cookies received on one
	 * request are sent on later ones even though each call builds a new client. The helpers at the
	 * end guard it with the class lock.
	 */
	private static final CookieStore cookieStore = new BasicCookieStore();

	/**
	 * Wraps a gzip-encoded response entity so that callers reading getContent receive the
	 * decompressed bytes.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			// The length is unknown once the body is inflated, and the Content-Length header gives
			// the compressed size, so -1 tells readers to read until end of stream.
			return -1;
		}
	}

	/**
	 * Each call builds a new connection manager and client, so connections are not pooled across
	 * calls. The cookie store is the only state shared between the clients.
	 */
	public static DefaultHttpClient getHttpClient(Context applicationContext) {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setUserAgent(params,
				buildUserAgent(applicationContext));
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// ISO-8859-1 is the default charset for request bodies that name none. Multipart text
		// parts set UTF-8 explicitly in buildEditProfileBodyFromBundle.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);

		// Turns off the per-request check that a reused connection is still open, which saves time
		// before each request.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params,
				SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Plain http on port 80 and https on port 443 with the library's default socket factories.
		// The http name comes from HTTP_PROTO.
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme(HTTP_PROTO, PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);

		DefaultHttpClient client = new DefaultHttpClient(conMgr, params);
		client.setCookieStore(cookieStore);
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
				CookiePolicy.BEST_MATCH);

		// Asks for gzip on every request unless the caller already set Accept-Encoding, in which
		// case the caller's value is kept.
		client.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context) {
				if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
					request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
				}
			}
		});

		// Looks through the Content-Encoding elements and, at the first gzip element, swaps the
		// entity for an InflatingEntity. Responses with no entity, or with any other encoding,
		// pass through unchanged.
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(HttpResponse response, HttpContext context) {
				final HttpEntity entity = response.getEntity();
				final Header encoding = entity != null ? entity.getContentEncoding() : null;
				if (encoding != null) {
					for (HeaderElement element : encoding.getElements()) {
						if (element.getName()
								.equalsIgnoreCase(ENCODING_GZIP)) {
							response.setEntity(new InflatingEntity(response
									.getEntity()));
							break;
						}
					}
				}
			}
		});

		return client;
	}

	/**
	 * The result is the prefix, then versionName, "v", versionCode, "/", Build.PRODUCT, "/" and
	 * the OS release. For example, version 1.2 with code 12 on release 4.4 gives
	 * "TalkIoMobile/Android/1.2v12/<product>/4.4". If the package lookup throws, the method
	 * returns null.
	 */
	public static String buildUserAgent(Context context) {
		String userAgent = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);

			userAgent = TALK_IO_USER_AGENT_PREFIX + info.versionName + "v"
					+ info.versionCode + "/" + Build.PRODUCT + "/"
					+ Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {

		}

		return userAgent;
	}

	/**
	 * Chooses a size code from the screen width: up to 240 px gives 17, up to 320 gives 18, up to
	 * 480 gives 19, and anything wider gives 20. Every "/1/" in the URL is replaced, so a width of
	 * 480 turns "/a/1/x.png" into "/a/19/x.png" before it is made absolute. The context must be
	 * non-null.
	 */
	public static String selectAvatarWithRightSize(String baseUrl,
			Context context) {

		if (baseUrl == null) {
			return null;
		}

		String url = baseUrl;
		int size;

		int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		if (widthPixels <= 240) {
			size = 17;
		} else if (widthPixels <= 320) {
			size = 18;
		} else if (widthPixels <= 480) {
			size = 19;
		} else if (widthPixels <= 720) {
			size = 20;
		} else {
			size = 20;
		}

		// String.replace is literal and replaces every occurrence, so a "/1/" elsewhere in the
		// path changes as well.
		url = url.replace("/1/", String.format("/%d/", size));

		return getSanitizedUrl(url);
	}

	public static String getSanitizedUrl(String baseUrl) {

		if (baseUrl == null) {
			LOGE(TAG, "url is null!");
			return null;
		}

		String url = baseUrl;
		if (url.startsWith(HTTP_PROTO)) {
			// already absolute, keep as is
		} else if (url.startsWith("//")) {
			url = "http:" + url;
		} else if (url.startsWith("/")) {
			url = HTTP_PREFIX + API_HOST + url;
		} else {
			url = null;
		}

		return url;
	}

	/**
	 * The argument must be non-null. Every "/20/" segment becomes "/96/", and no sanitising is
	 * applied.
	 */
	public static String selectBiggerEmoticon(String baseEmoticonUrl) {
		return baseEmoticonUrl.replace("/20/", "/96/");
	}

	/**
	 * The argument must be non-null. Every "/1/" becomes "/2/", and the result then goes through
	 * getSanitizedUrl, so it can come back null.
	 */
	public static String selectAvatarForThumbnail(String baseAvatarUrl) {
		return getSanitizedUrl(baseAvatarUrl.replace("/1/", "/2/"));
	}

	/**
	 * A null stream gives an empty array rather than null, so callers can always use the length.
	 */
	public static byte[] convertStreamToByteArray(InputStream is)
			throws IOException {
		return is != null ? IOUtils.toByteArray(is) : new byte[0];
	}

	/**
	 * Clears the fingerprint flag first so the next getPing sends the fingerprint again. Unlike
	 * most calls here, it also turns any other exception into an OTHER result, so it never throws.
	 */
	public static ApiResult getToken(TalkIoApplication talkIoApplication,
			GetTokenApiHandler getTokenApiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			talkIoApplication.setFingerPrintSent(false);
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					getTokenApiHandler, dataBundle);
			String url = getTokenUrl();
			executor.executeGet(url);
			apiResult = getTokenApiHandler.getResult();
		} catch (ApiException apiException) {
			apiResult = apiException.getApiResult();
		} catch (Exception exception) {
			apiResult = new ApiResult(ApiStatus.OTHER);
		}

		return apiResult;
	}

	/**
	 * Posts "fp=<base64 fingerprint>" only while the fingerprint flag is false; otherwise the body
	 * is empty. The flag becomes true only after executePost returns, so a failed ping sends the
	 * fingerprint again next time. When it succeeds, the method returns a new SUCCESS result.
	 */
	public static ApiResult getPing(TalkIoApplication talkIoApplication,
			AbstractApiHandler pingApiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					pingApiHandler, dataBundle);
			String url = getPingUrl();
			String body = "";
			if (!talkIoApplication.isFingerPrintSent()) {
				// NO_WRAP keeps the Base64 text on one line, so the form value contains no line
				// breaks.
				String base64 = Base64.encodeToString(TalkIoApplication
						.getInstance().getDeviceUuidFactory()
						.getFingerPrint().getBytes(), Base64.NO_WRAP);
				body = String.format("fp=%s", base64);
			}

			executor.executePost(url, body);
			talkIoApplication.setFingerPrintSent(true);
			apiResult = pingApiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
			apiResult = new ApiResult(ApiStatus.SUCCESS);
		} catch (ApiException apiException) {
			apiResult = apiException.getApiResult();
		} catch (Exception exception) {
			apiResult = new ApiResult(ApiStatus.OTHER);
		}

		return apiResult;
	}

	/**
	 * Each endpoint getter below returns null until the session manager holds a URL set, and in
	 * that case ApiExecutor is given a null URL.
	 */
	private static String getPingUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().ping : null;
	}

	private static String getTokenUrl() {

		String locale = i18nFromJavaScript.getValidatedLocale(TalkIoApplication.getInstance());
		return HTTP_PREFIX + API_HOST + "/" + locale + API_TOKEN_PATH;
	}

	private static String getGetChatsUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getChats : null;
	}

	private static String getChatImageUploadUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().chatImageMessage : null;
	}

	private static String getGridUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getGrid : null;
	}

	private static String getChatHistoryGridUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getChatHistoryGrid : null;
	}

	/**
	 * Appends "/id/" and the numeric id to the chatInvitation base. For example, user 42 gives
	 * "<base>/id/42".
	 */
	private static String getChatInvitationUrl(int userID) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().chatInvitation + "/id/" + userID : null;
	}

	/**
	 * Adds "/page/${pageId}" to the template first, so that both placeholders are filled by the
	 * two replace calls. For user 7 on page 2, "${id}" becomes 7 and the path ends in "/page/2".
	 */
	private static String getGroupsByUserIdUrl(int userID, int pageId) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getGroupsByUser.concat("/page/${pageId}")
				.replace("${id}", String.valueOf(userID))
				.replace("${pageId}", String.valueOf(pageId))
				: null;
	}

	private static String getGetLocaleUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getLocale : null;
	}

	private static String getEditProfileUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().editProfile : null;
	}

	private static String getCheckMismatchUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().checkMismatch : null;
	}

	/**
	 * Fills the ${id} and ${hash} placeholders. messageHash must be non-null for replace, which
	 * getChatArchive guarantees by calling this only when the hash is non-empty.
	 */
	private static String getChatArchiveUrl(int chatId, String messageHash) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getChatArchive

				.replace("${id}", String.valueOf(chatId))
						.replace("${hash}", messageHash) : null;
	}

	private static String getChatHistoryUrl(int chatId) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().getChatHistory

				.replace("${id}", String.valueOf(chatId)) : null;
	}

	private static String getAbuseChatUrl(int chatId) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().abuseChat

				.replace("${id}", String.valueOf(chatId)) : null;
	}

	private static String getAbuseUserUrl(int userId) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().abuseUser

				.replace("${id}", String.valueOf(userId)) : null;
	}

	private static String getSignUpUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().register : null;
	}

	private static String getLoginUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().loginOldSchool : null;
	}

	/**
	 * The token must be non-null for quoteReplacement. Its result is placed into the ${token} slot
	 * of the loginFacebook template.
	 */
	private static String getLoginWithTokenUrl(String token) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().loginFacebook

				.replace("${token}", Matcher.quoteReplacement(token)) : null;
	}

	private static String getLogoutUrl() {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().logout : null;
	}

	/**
	 * Fills ${chatId} and ${gameType} in the gameInvitation template.
	 */
	private static String getGameInvitationUrl(int chatId, int gameType) {
		return mSessionManager.getUrlsGson() != null ? mSessionManager
				.getUrlsGson().gameInvitation

				.replace("${chatId}", String.valueOf(chatId)).replace(
						"${gameType}", String.valueOf(gameType)) : null;
	}

	/**
	 * Reads chat_id and gameType from the bundle. A missing int key yields Bundle's default of 0.
	 * Only ApiException is caught here, so any other exception reaches the caller.
	 */
	public static ApiResult getGameInvitation(
			TalkIoApplication talkIoApplication,
			GetGameInvitationApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult = null;
		int chatId = -1;
		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			chatId = dataBundle.getInt("chat_id");
			int gameType = dataBundle.getInt("gameType");
			String url = getGameInvitationUrl(chatId, gameType);
			executor.executeGet(url);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			// On failure the chat's game is cleared. chatId is still -1 if the exception came
			// before chat_id was read.
			Chat chat = talkIoApplication.getChatManager().getChat(chatId);
			if (chat != null) {
				chat.setGame(null);
			}
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	public static ApiResult getChatsList(TalkIoApplication talkIoApplication,
			GetCheckMismatchApiHandler getChatsApiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					getChatsApiHandler, dataBundle);
			String url = getGetChatsUrl();
			executor.executeGet(url);
			apiResult = getChatsApiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException apiException) {
			apiResult = apiException.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Posts the URL-encoded search criteria and then one ommited[] pair for each user id already
	 * in the grid cache.
	 */
	public static ApiResult postGrid(TalkIoApplication talkIoApplication,
			PostGridApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getGridUrl();

			GridUsersCache gridUsersCache = TalkIoApplication.getInstance()
					.getGridUsersCache();
			SearchCriteria searchCriteria = gridUsersCache.getSearchCriteria();
			boolean isRequestCriteriaEmpty = true;

			// A single language mapped to true is enough to mark the criteria as non-empty.
			for (Boolean value : searchCriteria.mLanguages.values()) {
				if (value) {
					isRequestCriteriaEmpty = false;
					break;
				}
			}

			// fall back to English when no language is selected
			if (isRequestCriteriaEmpty) {
				// This writes into the SearchCriteria returned by the cache, not into a local copy
				// made here.
				searchCriteria.mLanguages.put("en", true);
			}

			List<Integer> userIds = gridUsersCache.getUserIds();

			StringBuilder builder = new StringBuilder();

			builder.append(searchCriteria.buildCriteriaUrlEncoded());

			// Each id adds its own "&", so the criteria "lang=en" with cached ids 3 and 5 becomes
			// "lang=en&ommited[]=3&ommited[]=5".
			for (Integer id : userIds) {
				builder.append("&");
				builder.append("ommited[]=");
				builder.append(String.valueOf(id));
			}

			LOGD("FILTER_REQUEST", builder.toString());
			executor.executePost(url, builder.toString());
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Getting grid error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	public static ApiResult postChatAbuse(TalkIoApplication talkIoApplication,
			PostAbuseApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			// Reads the keys chat_id and abuse_id, but sends the value under the form name
			// abuse_message. For example, abuse id 4 gives the body "abuse_message=4".
			int chatId = dataBundle.getInt("chat_id");
			int abuseId = dataBundle.getInt("abuse_id");
			String url = getAbuseChatUrl(chatId);

			String body = String.format("abuse_message=%d", abuseId);
			executor.executePost(url, body);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Getting grid error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	public static ApiResult postUserAbuse(TalkIoApplication talkIoApplication,
			PostAbuseApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			// Here the bundle keys are id and abuse_message, unlike postChatAbuse, which reads
			// chat_id and abuse_id.
			int userId = dataBundle.getInt("id");
			int abuseId = dataBundle.getInt("abuse_message");
			String url = getAbuseUserUrl(userId);

			String body = String.format("abuse_message=%d", abuseId);
			executor.executePost(url, body);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Getting grid error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Posts one ommited[] pair for each chatId held by the chat history cache.
	 */
	public static ApiResult postChatHistory(TalkIoApplication talkIoApplication,
			PostChatHistoryApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ChatHistoryCache chatHistoryCache = TalkIoApplication.getInstance()
					.getChatHistoryCache();
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getChatHistoryGridUrl();
			LOGD(TAG, "Getting history from:" + url);
			StringBuilder omittedChatIdsBuilder = new StringBuilder();

			// "&" goes only between pairs: chat ids 10 and 11 give "ommited[]=10&ommited[]=11",
			// and an empty cache posts an empty body.
			boolean isFirst = true;
			for (UserOnGridGson c : chatHistoryCache.getChatHistoryUsers()
					.values()) {
				if (!isFirst) {
					omittedChatIdsBuilder.append("&");
				} else {
					isFirst = false;
				}
				omittedChatIdsBuilder.append("ommited[]=").append(
						String.valueOf(c.chatId));
			}

			executor.executePost(url, omittedChatIdsBuilder.toString());
			// The result is a new SUCCESS built here. The handler's own result is not read, unlike
			// the other calls.
			apiResult = new ApiResult(ApiStatus.SUCCESS);
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Getting grid error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Sends every bundle entry, including any File, as a multipart part through
	 * buildEditProfileBodyFromBundle.
	 */
	public static ApiResult postEditProfile(TalkIoApplication talkIoApplication,
			PostEditProfileApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getEditProfileUrl();
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Editing profile error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Uses the same multipart builder as the profile edit, so the image must be a File value in
	 * the bundle in order to become a file part.
	 */
	public static ApiResult postChatImageUpload(
			TalkIoApplication talkIoApplication,
			PostChatImageUploadApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getChatImageUploadUrl();
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Editing profile error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Sends every bundle entry as multipart form data to the register URL.
	 */
	public static ApiResult postSignUpData(TalkIoApplication talkIoApplication,
			PostSignUpApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getSignUpUrl();
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Register user error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Sends every bundle entry as multipart form data to the loginOldSchool URL.
	 */
	public static ApiResult postLoginData(TalkIoApplication talkIoApplication,
			PostLoginApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getLoginUrl();
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Login user error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * The token goes into the URL path. Because the whole bundle becomes the body, it is also sent
	 * as a form part named token.
	 */
	public static ApiResult postLoginWithToken(
			TalkIoApplication talkIoApplication,
			PostLoginWithTokenApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);

			String token = dataBundle.getString("token");
			String url = getLoginWithTokenUrl(token);
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Login user error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Even logout sends the caller's whole bundle as a multipart body.
	 */
	public static ApiResult postLogoutData(TalkIoApplication talkIoApplication,
			PostLogoutApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getLogoutUrl();
			executor.executePostWithMultipart(url,
					buildEditProfileBodyFromBundle(dataBundle));
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Login user error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Turns each bundle key into a form part of the same name. File values become file parts
	 * labelled image/png whatever their real type, and every other value becomes UTF-8 text
	 * through String.valueOf, so a null value is sent as "null". If a text part throws
	 * UnsupportedEncodingException, that part is logged and left out while the rest are still
	 * added.
	 */
	private static MultipartEntity buildEditProfileBodyFromBundle(
			Bundle dataBundle) {
		LOGD(TAG, "buildEditProfileBodyFromBundle");
		final MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		for (String key : dataBundle.keySet()) {
			Object o = dataBundle.get(key);
			if (o instanceof File) {
				LOGD(TAG, "file: " + key + ":" + ((File) o).getName());
				multipartEntity.addPart(key, new FileBody((File) o, "image/png"));
			} else {
				try {
					LOGD(TAG, "String:" + key);
					multipartEntity.addPart(key, new StringBody(
							String.valueOf(o), UTF8_CHARSET));
				} catch (UnsupportedEncodingException e) {
					LOGE(TAG, "", e);
				}
			}

		}

		return multipartEntity;
	}

	/**
	 * The user id comes from the user_id key and defaults to 0 when missing.
	 */
	public static ApiResult getChatInvitation(
			TalkIoApplication talkIoApplication,
			GetChatInvitationApiHandler apiHandler, Bundle dataBundle) {

		ApiResult apiResult;
		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);

			int userId = dataBundle.getInt("user_id");
			String url = getChatInvitationUrl(userId);
			executor.executeGet(url);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Reads user_id and page_id, both defaulting to 0 when absent, and fills them into the groups
	 * template.
	 */
	public static ApiResult getGroupsByUserId(
			TalkIoApplication talkIoApplication,
			GetGroupsByUserIdApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);

			int userId = dataBundle.getInt("user_id");
			int pageId = dataBundle.getInt("page_id");

			String url = getGroupsByUserIdUrl(userId, pageId);

			executor.executeGet(url);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	public static ApiResult getCheckMismatch(
			TalkIoApplication talkIoApplication,
			GetCheckMismatchApiHandler checkMismatchApiHandler, Bundle dataBundle) {

		ApiResult apiResult;
		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					checkMismatchApiHandler, dataBundle);

			String url = getCheckMismatchUrl();
			executor.executeGet(url);
			apiResult = checkMismatchApiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * A null or empty message_hash selects the plain history URL. Any other hash selects the
	 * archive URL that contains that hash.
	 */
	public static ApiResult getChatArchive(TalkIoApplication talkIoApplication,
			GetChatArchiveApiHandler archiveApiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					archiveApiHandler, dataBundle);

			int chatId = dataBundle.getInt("chat_id");
			String messageHash = dataBundle.getString("message_hash");
			String url = TextUtils.isEmpty(messageHash) ? getChatHistoryUrl(chatId)
					: getChatArchiveUrl(chatId, messageHash);
			executor.executeGet(url);
			apiResult = archiveApiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	public static ApiResult getLocales(TalkIoApplication talkIoApplication,
			GetLocalesApiHandler apiHandler, Bundle dataBundle) {
		ApiResult apiResult;

		try {
			ApiExecutor executor = new ApiExecutor(talkIoApplication,
					TalkIoHttpUtils.getHttpClient(talkIoApplication),
					apiHandler, dataBundle);
			String url = getGetLocaleUrl();
			executor.executeGet(url);
			apiResult = apiHandler.getResult();
			apiResult.getDataBundle().putAll(dataBundle);
		} catch (ApiException e) {
			LOGE(TAG, "Getting locales error:", e);
			apiResult = e.getApiResult();
		}

		return apiResult;
	}

	/**
	 * Adds a cookie with the given domain and path to the shared store under the class lock.
	 * BasicCookieStore replaces an existing cookie with the same name, domain and path.
	 */
	public static void setCookie(String name, String value, String domain,
			String path) {
		synchronized (TalkIoHttpUtils.class) {

			final BasicClientCookie cookie = new BasicClientCookie(name, value);

			cookie.setDomain(domain);
			cookie.setPath(path);
			cookieStore.addCookie(cookie);
		}
	}

	/**
	 * Returns the first stored cookie whose name and value both match, or null when there is none
	 * or either argument is null.
	 */
	public static Cookie getCookie(String name, String value) {
		if (name == null || value == null) {
			return null;
		}

		Cookie result = null;
		synchronized (TalkIoHttpUtils.class) {

			for (Cookie cookie : cookieStore.getCookies()) {
				if (name.equals(cookie.getName())
						&& value.equals(cookie.getValue())) {
					result = cookie;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * True when the shared store holds at least one cookie, read under the class lock.
	 */
	public static boolean hasCookie() {
		boolean result = false;
		synchronized (TalkIoHttpUtils.class) {
			result = cookieStore.getCookies().size() > 0;
		}

		return result;
	}

	/**
	 * Empties the store that every client from getHttpClient shares, so clients created earlier
	 * also stop sending cookies.
	 */
	public static void clearCookie() {
		cookieStore.clear();
	}

}
