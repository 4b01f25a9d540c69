/*
 * Full-screen dialog that turns typed text into a list of geocoded addresses. Each edit
 * reschedules mQueryRunnable on the main handler, so a query runs QUERY_DELAY_MILLIS after the
 * last keystroke, or at once on an editor action. findLocations skips a query equal to mLastQuery
 * and geocodes off the main thread; showAddresses then fills the list on the main thread.
 * mAddresses and mAdapter are filled side by side, so one list position indexes both, and a tap
 * posts that address and closes the dialog.
 */
package io.talk.beta.talkiomobile.fragments;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

/**
 * Lets the user type a place, lists the addresses the Geocoder finds for it and posts the chosen
 * one as a sticky LocationChosenStickyUiEvent (handled by EditStatusFragment).
 */
public class PickLocationDialogFragment extends RoboDialogFragment {
	private static final String TAG = LogUtils.makeLogTag(PickLocationDialogFragment.class);
	private static final int MAX_RESULTS = 10;
	/**
	 * Typing pauses this long before the query is sent.
	 */
	private static final long QUERY_DELAY_MILLIS = 500;

	@InjectView(R.id.dialog_actionbar_back_ibtn)
	private View mBackBtn;
	@InjectView(R.id.dialog_actionbar_screen_name_tv)
	private TextView mTitleTv;
	@InjectView(R.id.dialog_progress_bar)
	private View mProgressBar;
	@InjectView(R.id.location_query_et)
	private EditText mQueryEt;
	@InjectView(R.id.locations_lv)
	private ListView mLocationsLv;

	private String mLocation;
	/**
	 * Bound to the main looper, so debounced queries and Geocoder listener results run on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Parallel to mAdapter's rows: entry i is the address whose text is row i.
	 */
	private final List<Address> mAddresses = new ArrayList<Address>();
	private ArrayAdapter<String> mAdapter;
	/**
	 * Trimmed text of the last query sent; a repeat of it is skipped, and results for any other
	 * query are discarded.
	 */
	private String mLastQuery;

	private final Runnable mQueryRunnable = new Runnable() {
		@Override
		public void run() {
			// Trimmed, so "Paris " after "Paris" counts as the same query and does not geocode
			// again.
			findLocations(mQueryEt.getText().toString().trim());
		}
	};

	public void setLocation(String location) {
		mLocation = location;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.dialog_full_screen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_pick_location, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitleTv.setText(R.string.location_dialog_title);
		ViewUtils.showView(mProgressBar, false);
		mAdapter = new ArrayAdapter<String>(getActivity(), R.layout.location_item, R.id.location_name_tv, new ArrayList<String>());
		mLocationsLv.setAdapter(mAdapter);
		mLocationsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onAddressChosen(position);
			}
		});
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mQueryEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The pending debounced run is dropped and the query runs now; if the text equals
				// the query already sent, findLocations does nothing.
				mHandler.removeCallbacks(mQueryRunnable);
				mQueryRunnable.run();
				// Consumes only search and done, so other editor actions keep their default
				// handling even though the query has already run.
				return actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE;
			}
		});
		mQueryEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: three letters typed 200 ms apart leave a single run, 500 ms after the
				// third, because each edit removes the run posted before it.
				mHandler.removeCallbacks(mQueryRunnable);
				mHandler.postDelayed(mQueryRunnable, QUERY_DELAY_MILLIS);
			}
		});
		// Only on first creation. setText fires the watcher above, so the prefilled location is
		// searched after the usual delay; setSelection puts the cursor at the end.
		if (savedInstanceState == null && !TextUtils.isEmpty(mLocation)) {
			mQueryEt.setText(mLocation);
			mQueryEt.setSelection(mQueryEt.length());
		}
	}

	@Override
	public void onDestroyView() {
		// Stops a pending query from reading mQueryEt after the view is gone.
		mHandler.removeCallbacks(mQueryRunnable);
		super.onDestroyView();
	}

	private void onAddressChosen(int position) {
		// Ignores positions with no matching entry in mAddresses.
		if (position < 0 || position >= mAddresses.size()) {
			return;
		}
		Address address = mAddresses.get(position);
		// Posted sticky, so a subscriber still receives it if it registers after this dialog has
		// closed.
		EventBus.getDefault().postSticky(new Events.LocationChosenStickyUiEvent(mAdapter.getItem(position),
				address.getLatitude(), address.getLongitude()));
		dismiss();
	}

	/**
	 * Geocodes the query off the main thread; from API 33 with the listener form of the Geocoder.
	 */
	@SuppressLint("NewApi")
	private void findLocations(final String query) {
		if (getActivity() == null || query.equals(mLastQuery)) {
			return;
		}
		// Set before the lookup starts, so any result for an earlier query that arrives later
		// fails the check in showAddresses.
		mLastQuery = query;
		if (query.length() == 0 || !Geocoder.isPresent()) {
			// An empty query, or a device with no Geocoder backend, just clears the list and hides
			// the progress bar.
			showAddresses(query, null);
			return;
		}
		ViewUtils.showView(mProgressBar, true);
		// The application context keeps the lookup from holding the activity.
		final Geocoder geocoder = new Geocoder(getActivity().getApplicationContext());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(final List<Address> addresses) {
					// This listener may be called off the main thread, so results go through
					// postAddresses.
					postAddresses(query, addresses);
				}

				@Override
				public void onError(String errorMessage) {
					LogUtils.LOGW(TAG, "Geocoder error: " + errorMessage);
					// An error shows as an empty list.
					postAddresses(query, null);
				}
			});
		} else {
			new AsyncTask<Void, Void, List<Address>>() {
				@Override
				protected List<Address> doInBackground(Void... params) {
					try {
						return geocoder.getFromLocationName(query, MAX_RESULTS);
					} catch (IOException e) {
						LogUtils.LOGW(TAG, "Geocoder error", e);
						// Returning null makes showAddresses show an empty list.
						return null;
					}
				}

				@Override
				protected void onPostExecute(List<Address> addresses) {
					// onPostExecute already runs on the main thread, so no posting is needed here.
					showAddresses(query, addresses);
				}
			}.execute();
		}
	}

	private void postAddresses(final String query, final List<Address> addresses) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showAddresses(query, addresses);
			}
		});
	}

	/**
	 * Results of an older query than the last one sent, or arriving after the view is gone, are
	 * dropped.
	 */
	private void showAddresses(String query, List<Address> addresses) {
		if (!isAdded() || mAdapter == null || !query.equals(mLastQuery)) {
			return;
		}
		ViewUtils.showView(mProgressBar, false);
		mAddresses.clear();
		mAdapter.clear();
		if (addresses != null) {
			for (Address address : addresses) {
				// Addresses without both coordinates are dropped, since the chosen event needs
				// them; skipping them in both lists at once keeps positions aligned.
				if (address.hasLatitude() && address.hasLongitude()) {
					mAddresses.add(address);
					mAdapter.add(getAddressText(address));
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	private static String getAddressText(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when there are no lines, so the loop is skipped; lines "A"
		// and "B" give "A, B".
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(address.getAddressLine(i));
		}
		// Fallback order: locality, then feature name, then an empty row.
		if (sb.length() == 0) {
			String name = address.getLocality() != null ? address.getLocality() : address.getFeatureName();
			sb.append(name != null ? name : "");
		}
		return sb.toString();
	}
}
