/*
 * Shows the chat history as a pull-to-refresh grid grouped by day. On each resume it registers
 * with EventBus and reads the shared ChatHistoryCache. An empty cache triggers a
 * DownloadNextChatHistoryPageEvent; otherwise the grid is rebuilt from the cache, and a later
 * RefreshChatHistoryGridEvent rebuilds it again. A MergeAdapter backs the grid and chains, for
 * each day, a two-cell date header, a per-day user adapter and an optional blank cell. Tapping a
 * user cell opens that user's profile.
 */
package io.talk.beta.talkiomobile.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.google.common.collect.Multimap;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.ChatHistorySingleDayAdapter;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.managers.ChatHistoryCache;
import io.talk.beta.talkiomobile.model.api.UserOnGridGson;

import java.util.ArrayList;
import java.util.Date;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

public class ChatHistoryFragment extends TalkIoFragment implements AdapterView.OnItemClickListener {
	@InjectView(R.id.history_grid) private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mUsersGrid;

	private LayoutInflater mInflater;
	private MergeAdapter mChatHistoryAdapter;

	/**
	 * Keyed by a time in milliseconds that becomes the day header, with each key mapping to that
	 * day's users.
	 */
	private Multimap<Long, UserOnGridGson> mChatHistoryUsers;
	private ChatHistoryCache mChatHistoryCache;
	private View mPlaceholderView;

	@InjectResource(R.string.chat_history_fragment_name)
	private String mFragmentName;

	@Override
	public String getActionBarStringTitle() {
		return mFragmentName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated here without a parent because bindFields, run from onViewCreated, sets it as
		// the grid's empty view.
		mPlaceholderView = inflater.inflate(R.layout.history_placeholder_view, null, false);
		return inflater.inflate(R.layout.chat_history, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindFields must run first, since it sets mUsersGrid, which the next two calls use.
		bindFields();
		setUpAdapters();
		setUpListeners();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// This pairs with the register in onResume, so refresh events arrive only while the
		// fragment is resumed.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		mChatHistoryUsers = mChatHistoryCache.getChatHistoryUsers();
		// An empty cache requests the first page instead of drawing; the grid is only redrawn when
		// a RefreshChatHistoryGridEvent is received.
		if (mChatHistoryUsers == null || mChatHistoryUsers.isEmpty()){
			EventBus.getDefault().post(new Events.DownloadNextChatHistoryPageEvent());
		} else{
			loadData();
		}
	}

	@Override
	public String getViewNameForTracking() {
		return "ChatHistory";
	}

	private void setUpListeners() {
		mUsersGrid.setOnItemClickListener(this);
		mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling from either end (Mode.BOTH) requests the next page, and loadData later
				// stops the indicator.
				EventBus.getDefault().post(new Events.DownloadNextChatHistoryPageEvent());
			}
		});
	}

	private void setUpAdapters() {
		mChatHistoryAdapter = new MergeAdapter();
		mUsersGrid.setAdapter(mChatHistoryAdapter);
	}

	private void addOneDayToAdapter(String date, ArrayList<UserOnGridGson> userToShow){
		addHeaderWithDate(mChatHistoryAdapter, date);
		ChatHistorySingleDayAdapter oneDayAdapter = new ChatHistorySingleDayAdapter((TalkIoActivity) getActivity());
		oneDayAdapter.addUsersToShow(userToShow);
		mChatHistoryAdapter.addAdapter(oneDayAdapter);
		// Pad odd counts so the next day's header starts on a new grid row
		if (mChatHistoryAdapter.getCount() % 2 == 1) {
			// The blank filler is added not enabled, like the header cells, so it takes a position
			// without being clickable. For example, a day with 3 users after an even count adds 2
			// header cells plus 3 users, an odd total, and one filler makes it even again.
			View v = mInflater.inflate(R.layout.empty_users_grid_fragment, null);
			mChatHistoryAdapter.addView(v, false);
		}
	}

	private void loadData(){
		// Each call rebuilds every day section from the current cache contents, with
		// cleanAdapter() run first.
		mChatHistoryAdapter.cleanAdapter();
		mChatHistoryUsers = mChatHistoryCache.getChatHistoryUsers();
		for(Long time : mChatHistoryUsers.keySet()){
			String headerText = ChatHistoryCache.dateFormat.format(new Date(time));
			// Each day's users are copied into a new list for that day's own adapter, and the days
			// follow the multimap's key order.
			addOneDayToAdapter(headerText, new ArrayList<UserOnGridGson>(mChatHistoryUsers.get(time)));
		}

		mChatHistoryAdapter.notifyDataSetChanged();
		mPullToRefreshGridView.onRefreshComplete();
	}

	public void bindFields() {
		mChatHistoryCache = TalkIoApplication.getInstance().getChatHistoryCache();
		mInflater = (LayoutInflater) TalkIoApplication.getInstance().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mUsersGrid = mPullToRefreshGridView.getRefreshableView();
		mPullToRefreshGridView.setEmptyView(mPlaceholderView);
		mPullToRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
	}

	public void addHeaderWithDate(MergeAdapter adapter, String date) {
		TextView result = (TextView) mInflater.inflate(R.layout.chat_history_header, null);
		result.setText(date);
		// The second, blank header cell puts the header pair on its own row and keeps the running
		// count even.
		adapter.addView(result, false);
		TextView empty = (TextView) mInflater.inflate(R.layout.chat_history_header, null);
		adapter.addView(empty, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(getTalkIoActivity() != null){
			getTalkIoActivity().trackEvent("ChatHistory_UI_Action",
					"Button_Tap", "Chat_ChatHistory");
		}
		// Only user cells are enabled, so a clicked position resolves to a UserOnGridGson from one
		// of the day adapters.
		UserOnGridGson user = (UserOnGridGson) mChatHistoryAdapter.getItem(position);
		((TalkIoActivity) getActivity()).showUserProfileFragment(user.userId);
	}

	public void onEventMainThread(Events.RefreshChatHistoryGridEvent event) {
		loadData();
	}
}
