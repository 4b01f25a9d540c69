/*
 * Drives a side panel of search filters: age range galleries, gender and profile check boxes, a
 * distance seek bar and a language list. On creation it decodes the distance icons, sets default
 * selections and then attaches listeners, and any user change reveals the clear control. Saved
 * criteria arrive through the event bus. Building the language list posts a sticky refresh event,
 * and once the fragment registers for sticky events in onResume, that event copies the cached
 * search criteria back into the widgets. getSearchCriteria reads the widgets into a new
 * SearchCriteria, and the save control posts a new-query event.
 */
package io.talk.beta.talkiomobile.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.GallerySpinnerAdapter;
import io.talk.beta.talkiomobile.api.SearchCriteria;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.views.CheckableFontTextView;
import io.talk.beta.talkiomobile.views.LanguagesView;
import io.talk.beta.talkiomobile.views.SeekBarHint;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import us.feras.ecogallery.EcoGallery;
import us.feras.ecogallery.EcoGalleryAdapterView;

public class FiltersFragment extends TalkIoFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static final String FILTER_AGE_FROM_API_KEY = "filter_age_from";
    public static final String FILTER_AGE_TO_API_KEY = "filter_age_to";
    private static final String TAG = LogUtils.makeLogTag(SettingsFragment.class);

    @InjectView(R.id.settings_age_from_gallery)
    private EcoGallery mAgeFromGallery;
    @InjectView(R.id.settings_age_to_gallery)
    private EcoGallery mAgeToGallery;
    @InjectView(R.id.settings_distance_gallery)
    private SeekBarHint mDistanceSeekBarHint;
    @InjectView(R.id.distance_title_tv)
    private TextView mDistanceTextView;
    @InjectView(R.id.filter_save_tv)
    private TextView mSaveFiltersTextView;
    @InjectView(R.id.filter_clear_tv)
    private LinearLayout mClearFiltersView;
    @InjectView(R.id.gender_man_cb)
    private CheckableFontTextView mGenderManCheckableFontTextView;
    @InjectView(R.id.gender_woman_cb)
    private CheckableFontTextView mGenderWomanCheckableFontTextView;
    @InjectView(R.id.gender_not_set_cb)
    private CheckableFontTextView mGenderNotSetCheckableFontTextView;
    @InjectView(R.id.properties_empty_status_ctv)
    private CheckableFontTextView mEmptyStatusCheckableFontTextView;
    @InjectView(R.id.properties_anonymous_cb)
    private CheckableFontTextView mAnonymousCheckableFontTextView;
    @InjectView(R.id.filter_languages_v)
    private LanguagesView mLanguagesView;

    /**
     * Scratch copies of the opposite gallery's position, read again in each age listener just
     * before the range check.
     */
    private int ageFromPosition;
    private int ageToPosition;
    private GallerySpinnerAdapter mAgeFromAdapter;
    private GallerySpinnerAdapter mAgeToAdapter;
    private ArrayList<String> mDistanceStepsNames = new ArrayList<>();
    private ArrayList<Bitmap> mDistanceStepsIcons = new ArrayList<>();
    /**
     * Holds only the three gender boxes, filled by bindFields; onCheckedChanged counts over this
     * list, so the anonymous and empty-status boxes never count toward the at-least-one rule.
     */
    private ArrayList<CompoundButton> mSexCheckBoxesArray = new ArrayList<>();
    /**
     * Count of checked gender boxes, recomputed from zero on every check change.
     */
    private int mCheckedButtons;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.filters_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Languages are built here, before onResume registers for sticky events, so the refresh
        // event posted by rebuildLanguages is already waiting when registration delivers it.
        rebuildLanguages();
    }

    @Override
    public boolean isFragmentViewTracked() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindFields must run first: setUpAdapters hands the icon and name lists it fills to the
        // seek bar, and the gender listeners count over the list it builds.
        bindFields();
        setUpAdapters();
        setUpListeners();
    }

    private void bindFields() {
        mDistanceStepsIcons.add(BitmapFactory.decodeResource(getResources(), R.drawable.settings_distance_walk_ico));
        mDistanceStepsIcons.add(BitmapFactory.decodeResource(getResources(), R.drawable.settings_distance_bike_ico));
        mDistanceStepsIcons.add(BitmapFactory.decodeResource(getResources(), R.drawable.settings_distance_car_ico));
        mDistanceStepsIcons.add(BitmapFactory.decodeResource(getResources(), R.drawable.settings_distance_fly_ico));
        Collections.addAll(mDistanceStepsNames, getResources().getStringArray(R.array.distance_steps));

        mSexCheckBoxesArray.add(mGenderManCheckableFontTextView);
        mSexCheckBoxesArray.add(mGenderWomanCheckableFontTextView);
        mSexCheckBoxesArray.add(mGenderNotSetCheckableFontTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers the last posted sticky events at once, such as the criteria
        // refresh from rebuildLanguages; the unregister in onPause stops updates while paused.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public String getViewNameForTracking() {
        return "RightSidebar";
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void setUpListeners() {
        mClearFiltersView.setOnClickListener(this);
        mSaveFiltersTextView.setOnClickListener(this);
        mGenderManCheckableFontTextView.setOnCheckedChangeListener(this);
        mGenderWomanCheckableFontTextView.setOnCheckedChangeListener(this);
        mGenderNotSetCheckableFontTextView.setOnCheckedChangeListener(this);
        mAnonymousCheckableFontTextView.setOnCheckedChangeListener(this);
        mEmptyStatusCheckableFontTextView.setOnCheckedChangeListener(this);
        mDistanceSeekBarHint.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb counts as a change even when the step ends where it started.
                mClearFiltersView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            }
        });
        mLanguagesView.setOnCheckListener(new SelectionChangedListener() {

            @Override
            public void onSelectionChanged() {
                mClearFiltersView.setVisibility(View.VISIBLE);
            }
        });
        // Keeps the lower age at or below the upper one by pushing the to gallery up. Example:
        // with to at position 3, picking from position 5 moves to to 5. Leaving position 0, the
        // default, reveals the clear control.
        mAgeFromGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    mClearFiltersView.setVisibility(View.VISIBLE);
                }
                ageToPosition = mAgeToGallery.getSelectedItemPosition();
                if (ageToPosition < position) {
                    mAgeToGallery.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
            }
        });
        mAgeToGallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {

                // Only a to position short of the last entry, the default set by setUpAdapters and
                // clearFilters, reveals the clear control.
                if (position != mAgeToGallery.getCount() - 1) {
                    mClearFiltersView.setVisibility(View.VISIBLE);
                }
                ageFromPosition = mAgeFromGallery.getSelectedItemPosition();
                // Mirror of the from rule: picking to position 2 while from sits at 4 pulls from
                // down to 2.
                if (ageFromPosition > position) {
                    mAgeFromGallery.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

            }
        });
    }

    private void setUpAdapters() {
        mAgeFromAdapter = new GallerySpinnerAdapter(getActivity());
        mAgeToAdapter = new GallerySpinnerAdapter(getActivity());
        mAgeFromGallery.setAdapter(mAgeFromAdapter);
        // Defaults are the widest range, first age to last age, the same as clearFilters sets.
        mAgeFromGallery.setSelection(0);
        mAgeToGallery.setAdapter(mAgeToAdapter);
        mAgeToGallery.setSelection(mAgeToGallery.getCount() - 1);
        mDistanceSeekBarHint.setStepsIcons(mDistanceStepsIcons);
        mDistanceSeekBarHint.setStepsNames(mDistanceStepsNames);

    }

    /**
     * Builds a fresh criteria object from the current widget state; the casts rely on the gallery
     * adapters yielding Integer ages.
     */
    public SearchCriteria getSearchCriteria() {
        SearchCriteria searchCriteria = new SearchCriteria();
        searchCriteria.mAgeFrom = (Integer) mAgeFromGallery.getSelectedItem();
        searchCriteria.mAgeTo = (Integer) mAgeToGallery.getSelectedItem();
        searchCriteria.mGenderMan = mGenderManCheckableFontTextView.isChecked();
        searchCriteria.mGenderWoman = mGenderWomanCheckableFontTextView.isChecked();
        searchCriteria.mGenderNotSet = mGenderNotSetCheckableFontTextView.isChecked();
        searchCriteria.mStatusEmpty = mEmptyStatusCheckableFontTextView.isChecked();
        searchCriteria.mIsAnonymous = mAnonymousCheckableFontTextView.isChecked();
        // The last seek bar step means no distance limit
        if (mDistanceSeekBarHint.getProgress() == mDistanceSeekBarHint.getMax()) {
            searchCriteria.mDistance = 0;
        } else {
            // Any other step passes its index as a threshold id. For example, with a max of 3,
            // progress 3 gives distance 0 and progress 1 gives threshold id 1.
            searchCriteria.setDistanceThresholdId(mDistanceSeekBarHint.getProgress());
        }
        // Fills the criteria's own language map in place rather than returning a new one.
        mLanguagesView.fillLanguagesMap(searchCriteria.mLanguages);
        return searchCriteria;
    }

    private void clearFilters() {
        mAgeFromGallery.setSelection(0);
        mAgeToGallery.setSelection(mAgeToGallery.getCount() - 1);
        // Gender boxes are only ever checked here, never unchecked, so the at-least-one rule
        // cannot step in.
        mGenderManCheckableFontTextView.setChecked(true);
        mGenderWomanCheckableFontTextView.setChecked(true);
        mGenderNotSetCheckableFontTextView.setChecked(true);
        mEmptyStatusCheckableFontTextView.setChecked(false);
        mAnonymousCheckableFontTextView.setChecked(false);
        mDistanceSeekBarHint.setProgress(mDistanceSeekBarHint.getMax());
        mLanguagesView.resetLanguages();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.filter_save_tv:
                // Posts the new-query event flagged false, while the language rebuild path posts
                // it flagged true, then closes the sliding menu to show the main content.
                EventBus.getDefault().post(new Events.NewQueryStickyUiEvent(false));
                ((TalkIoActivity) getActivity()).getSlidingMenu().showContent();
                break;

            case R.id.filter_clear_tv:
                clearFilters();
                // Hidden only after clearFilters, because each setChecked that changes a box fires
                // onCheckedChanged, which makes the control visible again.
                mClearFiltersView.setVisibility(View.INVISIBLE);
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // At least one gender option has to stay checked
        mCheckedButtons = 0;
        for (CompoundButton checkBox : mSexCheckBoxesArray) {
            if (checkBox.isChecked()) {
                mCheckedButtons++;
            }
        }
        if (mCheckedButtons < 1) {
            // Undoes the uncheck of the last checked gender box. Example: with only man checked,
            // unchecking man gives a count of 0, so man is checked again.
            buttonView.setChecked(true);
        }
        // Reached for every listened box, the anonymous and empty-status ones included, so any
        // check change reveals the clear control.
        mClearFiltersView.setVisibility(View.VISIBLE);

    }

    public void onEventMainThread(Events.SetVisibilityOfDistanceSeekBar event) {
        // The distance bar and its title are shown or hidden together, using the visibility
        // carried by the event.
        mDistanceSeekBarHint.setVisibility(event.visibility);
        mDistanceTextView.setVisibility(event.visibility);

    }

    public void onEventMainThread(Events.RefreshUserDataStickyUI_ForSettingsFragment event) {
        // The criteria come from the grid users cache, not from the event, which serves only as a
        // trigger.
        SearchCriteria searchCriteria = TalkIoApplication.getInstance().getGridUsersCache().getSearchCriteria();
        setCriteriaFromUserSearchCriteria(searchCriteria);
    }

    public void onEventMainThread(Events.RefreshLanguagesInFilterStickyUiEvent event) {
        // Removed first so the next registerSticky in onResume does not rebuild again.
        EventBus.getDefault().removeStickyEvent(event);
        rebuildLanguages();
        EventBus.getDefault().postSticky(new Events.NewQueryStickyUiEvent(true));
    }

    private void rebuildLanguages() {
        try {
            // Without locale JSON nothing is rebuilt and no refresh is posted. A missing
            // userLanguages object throws JSONException, which is only logged.
            if (TalkIoApplication.getInstance().getSessionManager().getLocaleJson() != null) {
                JSONObject userLanguages = TalkIoApplication.getInstance().getSessionManager()
                        .getLocaleJson().getJSONObject("userLanguages");
                mLanguagesView.setLanguages(userLanguages);
                // Posted sticky so the criteria are restored into the widgets now if the fragment
                // is registered, or otherwise at the next onResume.
                EventBus.getDefault().postSticky(new Events.RefreshUserDataStickyUI_ForSettingsFragment());
            }
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Inverse of getSearchCriteria: distance 0 maps back to the last seek bar step, and ages go
     * through the adapter's age-to-position lookup.
     */
    private void setCriteriaFromUserSearchCriteria(SearchCriteria searchCriteria) {
        // Genders are checked before any is unchecked, so the at-least-one rule in
        // onCheckedChanged never sees none checked and re-checks one.
        mGenderManCheckableFontTextView.setChecked(searchCriteria.mGenderMan || mGenderManCheckableFontTextView.isChecked());
        mGenderWomanCheckableFontTextView.setChecked(searchCriteria.mGenderWoman || mGenderWomanCheckableFontTextView.isChecked());
        mGenderNotSetCheckableFontTextView.setChecked(searchCriteria.mGenderNotSet || mGenderNotSetCheckableFontTextView.isChecked());
        mGenderManCheckableFontTextView.setChecked(searchCriteria.mGenderMan);
        mGenderWomanCheckableFontTextView.setChecked(searchCriteria.mGenderWoman);
        mGenderNotSetCheckableFontTextView.setChecked(searchCriteria.mGenderNotSet);
        mEmptyStatusCheckableFontTextView.setChecked(searchCriteria.mStatusEmpty);
        mAnonymousCheckableFontTextView.setChecked(searchCriteria.mIsAnonymous);
        if (searchCriteria.mDistance == 0) {
            mDistanceSeekBarHint.setProgress(mDistanceSeekBarHint.getMax());
        } else {
            mDistanceSeekBarHint.setProgress(searchCriteria.getDistanceThresholdId());
        }
        mAgeFromGallery.setSelection(GallerySpinnerAdapter.ageToPosition(searchCriteria.mAgeFrom));
        mAgeToGallery.setSelection(GallerySpinnerAdapter.ageToPosition(searchCriteria.mAgeTo));
        mLanguagesView.checkLanguages(searchCriteria.mLanguages);
    }

    public interface SelectionChangedListener {
        void onSelectionChanged();
    }

}
