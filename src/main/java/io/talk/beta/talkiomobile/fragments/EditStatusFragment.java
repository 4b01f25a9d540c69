/*
 * Lets the user edit a status and a profile. The status tab holds text plus an emoticon picked
 * from a gallery. The profile tab holds nickname, age, gender, location, spoken languages and an
 * avatar photo, and a radio group switches between the two containers. Values are read from the
 * session manager's user data into the views, and each change goes out as a StartEditProfileEvent
 * on the default EventBus, carrying a Bundle of keyed fields. Sticky events are received only
 * between onResume and onPause; they refresh the fields or deliver a chosen location or a cropped
 * avatar, and each sticky handler removes its event once it has used it. onViewCreated sets up
 * adapters, then fields, then listeners; onResume then selects the stored tab and reloads the
 * status data.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.droid4you.util.cropimage.CropUtils;

import de.greenrobot.event.EventBus;

import io.talk.beta.talkiomobile.Constants;
import io.talk.beta.talkiomobile.R;
import io.talk.beta.talkiomobile.TalkIoApplication;
import io.talk.beta.talkiomobile.activities.TalkIoActivity;
import io.talk.beta.talkiomobile.adapters.EditStatusEmoticonsSpinnerAdapter;
import io.talk.beta.talkiomobile.adapters.GenderSpinnerAdapter;
import io.talk.beta.talkiomobile.adapters.LanguagesListAdapter;
import io.talk.beta.talkiomobile.api.TalkIoHttpUtils;
import io.talk.beta.talkiomobile.events.Events;
import io.talk.beta.talkiomobile.model.Gender;
import io.talk.beta.talkiomobile.model.Language;
import io.talk.beta.talkiomobile.model.api.StatusEmoticonGson;
import io.talk.beta.talkiomobile.model.api.UserDataGson;
import io.talk.beta.talkiomobile.utils.LogUtils;
import io.talk.beta.talkiomobile.utils.ViewUtils;
import io.talk.beta.talkiomobile.views.GalleryVelocity;
import io.talk.beta.talkiomobile.views.ImageRatioView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

import us.feras.ecogallery.EcoGalleryAdapterView;

/**
 * Clicks from the buttons and from the edit fields are all routed through the single onClick
 * switch below, keyed by view id.
 */
public class EditStatusFragment extends TalkIoFragment implements View.OnClickListener {

    private static final String TAG = EditStatusFragment.class.getSimpleName();

    /**
     * When the selected emoticon has this id, publishing sends an empty string instead of a
     * number.
     */
    public static final int EMPTY_EMOTICON_ID = 0;
    /**
     * Gallery position selected when the stored user has no emoticon at all.
     */
    public static final int NO_EMOTICON_POSITION = 0;

    /**
     * This is static, so the selected tab outlives fragment instances. The tab listener stores each
     * switch, onResume re-checks it, and tracking names the view from it.
     */
    public static int sSelectedTab = R.id.edit_status_change_status_btn;

    /**
     * Tab ids equal the radio button ids, so sSelectedTab can be passed straight to
     * RadioGroup.check and compared here.
     */
    public static final int EDIT_STATUS_TAB = R.id.edit_status_change_status_btn;
    public static final int EDIT_PROFILE_TAB = R.id.edit_status_change_photo_btn;

    @InjectView(R.id.change_status_container_rl)
    private RelativeLayout changeStatusContainerRl;
    @InjectView(R.id.change_photo_container_rl)
    private ScrollView changePhotoContainerRl;

    @InjectView(R.id.select_changing_element_rbtn)
    private RadioGroup mSelectChangingElementRgbtn;
    @InjectView(R.id.status_emoticons_gallery)
    private GalleryVelocity changeEmoticonGallery;
    private EditStatusEmoticonsSpinnerAdapter editEmoticonsAdapter;
    @InjectResource(R.string.edit_status_fragment_name)
    private String mFragmentName;

    @InjectView(R.id.edit_photo_take_snapshot_btn)
    private Button mTakeSnapshotButton;

    @InjectView(R.id.edit_photo_choose_from_gallery)
    private Button mChooseFromGalleryButton;

    @InjectView(R.id.my_profile_location_value_tv)
    private TextView mLocationTv;
    @InjectView(R.id.my_profile_remove_location_btn)
    private Button mRemoveLocationButton;

    @InjectView(R.id.my_profile_age_et)
    private EditText mAgeEt;

    @InjectView(R.id.edit_status_avatar_iv)
    private ImageRatioView mStatusAvatarImageView;

    @InjectView(R.id.change_status_value_et)
    private EditText mStatusEditText;

    @InjectView(R.id.edit_status_chars_left_tv)
    private TextView mCharsLeftTextView;

    @InjectView(R.id.tutorial_nickname_et)
    private EditText mNickNameEt;
    @InjectView(R.id.my_profile_submit_btn)
    private Button mSubmitButton;
    @InjectView(R.id.edit_status_publish_btn)
    private Button mPublishStatusButton;
    @InjectResource(R.string.my_profile_fragment_title)
    private String mFragmentTitle;
    @InjectView(R.id.my_profile_gender_spinner)
    private Spinner mGenderSpinner;
    @InjectView(R.id.my_profile_languages_lv)
    private ListView mLanguagesLv;
    private GenderSpinnerAdapter mGenderAdapter;
    private LanguagesListAdapter mLanguagesListAdapter;
    @InjectResource(R.string.my_profile_min_age)
    private String mMinAgeText;

    /**
     * Values last loaded from user data by updateFields; on submit each field is compared against
     * them, so unchanged values are left out of the bundle.
     */
    private String mNickName;
    private int mAge;
    private int mSex;
    private String mLocation;

    private static final int SELECT_PHOTO_TO_CHANGE_STATUS = 101;


    private AQuery mAQ;

    /**
     * Boxed Integer that stays null until setUserId is called.
     */
    private Integer mUserId;

    /**
     * Null means no coordinates are known; on submit a null coordinate is sent as an empty string.
     */
    private Double mLatitude;
    private Double mLongitude;

    /**
     * Lower bound of the accepted age range in validate, whose upper bound is 99, both inclusive.
     */
    private static final int MIN_USER_AGE = 13;

    /**
     * Hides one container and shows the other, and records the chosen tab in the static field
     * before switching.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            sSelectedTab = checkedId;
            switch (checkedId) {
                case R.id.edit_status_change_status_btn:
                    getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Nav_Tap",
                            "MyStatus_MyProfile");

                    ViewUtils.showView(changePhotoContainerRl, false);
                    ViewUtils.showView(changeStatusContainerRl, true);
                    break;
                case R.id.edit_status_change_photo_btn:
                    getTalkIoActivity().trackEvent("MyStatus_UI_Action", "Nav_Tap",
                            "MyProfile_MyStatus");

                    ViewUtils.showView(changePhotoContainerRl, true);
                    ViewUtils.showView(changeStatusContainerRl, false);
                    // The languages list sits in the profile container, so its height is
                    // recomputed whenever that container becomes visible.
                    refreshLanguagesList();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_status_fragment, container, false);
        // AQuery is bound to the inflated root so refreshUserData can load the avatar into a view
        // inside it.
        mAQ = new AQuery(view);
        setupUI(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the session manager or its settings are missing, both photo buttons keep their state
        // from the layout.
        if (TalkIoApplication.getInstance().getSessionManager() != null && TalkIoApplication.getInstance().getSessionManager().getSettings() != null) {
            mTakeSnapshotButton.setEnabled(TalkIoApplication.getInstance().getSessionManager().getSettings().uploadEnabled);
            mChooseFromGalleryButton.setEnabled(TalkIoApplication.getInstance().getSessionManager().getSettings().uploadEnabled);
        }
        // The adapters are attached before the stored profile values are loaded, so the gender
        // spinner keeps its stored selection. Listeners come last.
        setUpAdapters();
        updateFields();
        setUpListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance is kept across activity recreation, so fields such as mNickName,
        // mLatitude and mUserId survive while the views are rebuilt by onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registerSticky in onResume, so events posted while paused
        // wait as sticky events until the next resume.
        EventBus.getDefault().unregister(this);
        if (getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky also delivers any sticky event already posted, such as a chosen location
        // or a cropped image, to the matching handler right away.
        EventBus.getDefault().registerSticky(this);
        // Listeners are already attached in onViewCreated, so if this call changes the checked
        // button it runs the tab listener, which shows the right container and sends a tracking
        // event.
        mSelectChangingElementRgbtn.check(sSelectedTab);
        if (getActivity() != null && getActivity().getWindow() != null) {
            // While this fragment is visible the window pans for the keyboard; onPause sets it
            // back to resize.
            getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        refreshUserData();
    }

    /**
     * Copies status text, avatar and emoticon from the session's user data into the status tab. If
     * there is no user data, only the languages list height is refreshed.
     */
    private void refreshUserData() {
        UserDataGson user = TalkIoApplication.getInstance().getSessionManager().getUserData();

        if (user != null) {
            if (!TextUtils.isEmpty(user.statusText)) {
                mStatusEditText.setText(user.statusText);
            } else {
                mStatusEditText.setText("");
            }

            // The cached default avatar is shown as a preset bitmap until the remote avatar
            // arrives; the two true flags enable AQuery's memory and file caches.
            Bitmap loadingImage = mAQ.getCachedImage(R.drawable.default_avatar);
            mAQ.id(mStatusAvatarImageView).image(TalkIoHttpUtils.getSanitizedUrl(user.userAvatar), true, true, 0, 0,
                    loadingImage, 0);

            if (user.userEmoticon != null) {
                int position = editEmoticonsAdapter.getPositionByEmoticonId(user.userEmoticon);
                // An emoticon id that the adapter cannot find leaves the gallery selection
                // unchanged.
                if (position != Constants.POSITION_NOT_FOUND) {
                    changeEmoticonGallery.setSelection(position);
                }
            } else {
                changeEmoticonGallery.setSelection(NO_EMOTICON_POSITION);
            }
        }
        // Runs even without user data, so the list height is corrected on every resume.
        refreshLanguagesList();

    }

    /**
     * Runs after updateFields, so setting the stored values does not fire any of these listeners.
     */
    private void setUpListeners() {
        mChooseFromGalleryButton.setOnClickListener(this);
        mSelectChangingElementRgbtn.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mPublishStatusButton.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);
        mRemoveLocationButton.setOnClickListener(this);
        mAgeEt.setOnClickListener(this);
        mTakeSnapshotButton.setOnClickListener(this);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            // The count is the limit minus the current length, for example 25 typed characters
            // shows 115.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Status text is limited to 140 characters
                mCharsLeftTextView.setText(String.valueOf(140 - charSequence.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        mStatusEditText.addTextChangedListener(watcher);
        mStatusEditText.setOnClickListener(this);
        mNickNameEt.setOnClickListener(this);
    }

    /**
     * The emoticon values come from the session manager's status emoticons, so gallery positions
     * match that list's order.
     */
    private void setUpAdapters() {
        editEmoticonsAdapter = new EditStatusEmoticonsSpinnerAdapter((TalkIoActivity) getActivity());
        editEmoticonsAdapter.setValues(TalkIoApplication.getInstance().getSessionManager().getStatusEmoticons());

        changeEmoticonGallery.setAdapter(editEmoticonsAdapter);
        // A tap only sends a tracking event; the chosen emoticon is read later from the gallery
        // selection when publishing.
        changeEmoticonGallery.setOnItemClickListener(new EcoGalleryAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position,
                                    long id) {
                getTalkIoActivity().trackEvent("MyStatus_UI_Action", "Element_Tap",
                        "Use_Smiley_MyStatus");

            }
        });

        mLanguagesListAdapter = new LanguagesListAdapter((TalkIoActivity) getActivity());
        // When the languages data changes the list is shown and re-measured; when it is
        // invalidated the list is hidden.
        mLanguagesListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                ViewUtils.showView(mLanguagesLv, true);
                refreshLanguagesList();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                ViewUtils.showView(mLanguagesLv, false);
            }
        });

        mGenderAdapter = new GenderSpinnerAdapter((TalkIoActivity) getActivity());
        mGenderSpinner.setAdapter(mGenderAdapter);
        // Selecting a gender only tracks it here; the value is read from the spinner on submit.
        mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Null check because the spinner can report a selection while the fragment is not
                // attached to an activity.
                if (getTalkIoActivity() != null) {
                    getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Dropdown_Tap",
                            "Edit_Gender_MyProfile");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        mLanguagesLv.setAdapter(mLanguagesListAdapter);
        // Focus and click both post the same sticky pick-location event, carrying the current
        // location text and null.
        mLocationTv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {

                if (focus) {
                    EventBus.getDefault().postSticky(new Events.PickLocationStickyUiEvent(mLocationTv.getText().toString(), null));
                }
            }
        });

        mLocationTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().postSticky(new Events.PickLocationStickyUiEvent(mLocationTv.getText().toString(), null));
            }
        });
    }

    /**
     * The height is computed from the list's children because the list sits inside a ScrollView.
     */
    private void refreshLanguagesList() {
        // Posting defers the measurement to a later turn of the UI thread, after pending layout
        // work for the list.
        mLanguagesLv.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.setListViewHeightBasedOnChildren(mLanguagesLv);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // One bundle per click; only the publish and submit cases fill it and post it.
        Bundle dataBundle = new Bundle();
        switch (view.getId()) {
            case R.id.change_status_value_et:
                getTalkIoActivity().trackEvent("MyStatus_UI_Action", "Input_Tap",
                        "Edit_Status_MyStatus");
                break;
            case R.id.edit_status_publish_btn:
                getTalkIoActivity().trackEvent("MyStatus_UI_Action", "Button_Tap",
                        "Publish_Status_MyStatus");

                dataBundle.putString("user_status_text", mStatusEditText.getText().toString());
                // If nothing is selected the bundle has no emoticon key at all. An emoticon with
                // id 0 sends "" and, for example, id 7 sends the int 7.
                StatusEmoticonGson emoticon = (StatusEmoticonGson) changeEmoticonGallery.getSelectedItem();
                if (emoticon != null) {
                    if (emoticon.id == EditStatusFragment.EMPTY_EMOTICON_ID) {
                        dataBundle.putString("user_status_emoticon_id", "");
                    } else {
                        dataBundle.putInt("user_status_emoticon_id", emoticon.id);
                    }
                }
                // Posted before the analytics calls, so a tracking error cannot stop the edit
                // request.
                EventBus.getDefault().post(new Events.StartEditProfileEvent(dataBundle));
                //Mixpanel tracking
                JSONObject props;
                try {
                    props = new JSONObject();
                    props.put("status", mStatusEditText.getText().toString());
                    ((TalkIoActivity) getActivity()).getMixpanel().track("SetTextStatus", props);
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "MixPanel error", e);
                }
                // The emoticon event is sent only when an emoticon is selected, separately from
                // the status-text event above.
                try {//Mixpanel tracking
                    if (emoticon != null) {
                        props = new JSONObject();
                        props.put("emoticonId", emoticon.id);
                        ((TalkIoActivity) getActivity()).getMixpanel().track("SetEmoStatus", props);
                    }
                } catch (JSONException e) {
                    LogUtils.LOGE(TAG, "MixPanel error", e);
                }
                break;

            case R.id.edit_photo_take_snapshot_btn:
                getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Button_Tap",
                        "Take_Picture_MyProfile");
                ((TalkIoActivity) getActivity()).selectPhoto("");

                // The capture target is stored in the static CropUtils.mImageCaptureUri as
                // tmp_avatar_<millis>.png in the external storage root, so the cropping code can
                // find the photo.
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                CropUtils.mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".png"));
                intent.putExtra("ACTIVITY_CALL_MODE_PHOTO_CHANGE", true);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, CropUtils.mImageCaptureUri);
                try {
                    intent.putExtra("return-data", true);
                    // Started from the activity, not the fragment, so the result with request code
                    // 1 arrives in the activity's onActivityResult.
                    getActivity().startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    // If no camera app exists, the trace is printed and the analytics event below
                    // is still sent.
                    e.printStackTrace();
                }
                //Mixpanel tracking
                props = new JSONObject();
                ((TalkIoActivity) getActivity()).getMixpanel().track("TouchTakeSnapshot", props);
                break;
            case R.id.edit_photo_choose_from_gallery:

                getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Button_Tap",
                        "Choose_Picture_From_Gallery_MyProfile");
                ((TalkIoActivity) getActivity()).selectPhoto("");
                Intent pickFromFileIntent = new Intent();
                pickFromFileIntent.setType("image/*");
                pickFromFileIntent.setAction(Intent.ACTION_GET_CONTENT);

                // Request code 3 separates gallery results from camera results (code 1) in the
                // activity.
                getActivity().startActivityForResult(Intent.createChooser(pickFromFileIntent, "Complete action using"),
                        3);

                //Mixpanel tracking
                props = new JSONObject();
                ((TalkIoActivity) getActivity()).getMixpanel().track("TouchGallery", props);
                break;

            case R.id.tutorial_nickname_et:
                getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Input_Tap",
                        "Edit_Nick_MyProfile");
                break;

            case R.id.my_profile_age_et:
                getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Input_Tap",
                        "Edit_Age_MyProfile");
                break;

            case R.id.my_profile_remove_location_btn:
                // Clearing the text makes it differ from mLocation, so the next submit sends empty
                // longitude, latitude and location.
                mLocationTv.setText("");
                mLatitude = null;
                mLongitude = null;
                refreshRemoveLocationButtonVisibility();
                break;
            case R.id.my_profile_submit_btn:
                // Nothing is posted when validation fails; validate has already shown a toast in
                // every failing case except missing user data.
                if (validate()) {
                    getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Button_Tap",
                            "Publish_Status_MyProfile");

                    /**
                     * Nick name
                     */
                    String newNickname = mNickNameEt.getText().toString();
                    // A nickname is sent only if it is non-empty and differs from the loaded one;
                    // for example, keeping "sam" unchanged adds no user_nick key.
                    if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(mNickName)) {
                        dataBundle.putString("user_nick", mNickNameEt.getText().toString());
                    }

                    /**
                     * Age
                     */
                    String newAgeString = mAgeEt.getText().toString();
                    // An empty field adds no age. A value that cannot be parsed is logged, not
                    // sent, though validate normally rejects it first.
                    if (!TextUtils.isEmpty(newAgeString)) {
                        try {
                            int newAge = Integer.parseInt(newAgeString);

                            if (newAge != mAge) {
                                dataBundle.putInt("user_age", newAge);
                            }
                        } catch (NumberFormatException ex) {
                            LogUtils.LOGW(TAG, "", ex);
                        }
                    }

                    /**
                     * Gender
                     */
                    int genderId = ((Gender) mGenderSpinner.getSelectedItem()).getGenderId();
                    // Gender id 0 is never sent, so that choice leaves the stored sex unchanged.
                    if (genderId != 0) {
                        dataBundle.putInt("user_sex", genderId);
                    }

                    // mLocation is updated before posting, so a second submit with the same text
                    // does not resend the location.
                    if (!mLocationTv.getText().toString().equals(mLocation)) {
                        mLocation = mLocationTv.getText().toString();
                        dataBundle.putString("user_longitude", mLongitude == null ? "" : String.valueOf(mLongitude));
                        dataBundle.putString("user_latitude", mLatitude == null ? "" : String.valueOf(mLatitude));
                        dataBundle.putString("user_location", mLocation == null ? "" : mLocation);
                    }

                    // Checked languages become indexed keys; for example, two checked languages
                    // give user_speak[0] and user_speak[1], each holding a short language code.
                    final ArrayList<Language> languages = mLanguagesListAdapter.getAllCheckedLanguages();
                    // The full language list, not only the checked ones, is stored on the
                    // application as a temporary value.
                    TalkIoApplication.getInstance().setUserLanguagesTemp(mLanguagesListAdapter.getLanguages());
                    for (int i = 0; i < languages.size(); i++) {
                        dataBundle.putString("user_speak" + "[" + i + "]", languages.get(i).getLanguageShort());
                    }

                    EventBus.getDefault().post(new Events.StartEditProfileEvent(dataBundle));
                }
                break;

        }
    }

    /**
     * Returns true only when the nickname has at least 2 characters, user data exists and the age
     * rule holds. Failures show a toast, except when user data is missing, which returns false
     * silently.
     */
    private boolean validate() {
        boolean passed = false;

        if (mNickNameEt.getText().toString().length() < 2) {
            Toast.makeText(mContext, R.string.edit_status_validation_message_bad_nickname, Toast.LENGTH_SHORT).show();
        } else {
            String ageString = mAgeEt.getText().toString();
            if (TalkIoApplication.getInstance().getSessionManager().getUserData() != null) {
                // Age is checked only if the user already has a stored age or has typed one; with
                // stored age 0 and an empty field it is skipped.
                if (TalkIoApplication.getInstance().getSessionManager().getUserData().age != 0 || !TextUtils.isEmpty(ageString)) {
                    String badAgeMessage = String.format(getString(R.string.edit_status_validation_message_bad_age),
                            MIN_USER_AGE, 99);
                    int age = 0;
                    if (TextUtils.isEmpty(ageString)) {
                        Toast.makeText(getActivity(), badAgeMessage, Toast.LENGTH_SHORT).show();
                        return passed;
                    } else {
                        try {
                            age = Integer.parseInt(ageString);
                        } catch (NumberFormatException ex) {
                            Toast.makeText(getActivity(), badAgeMessage, Toast.LENGTH_SHORT).show();
                            return passed;
                        }
                    }

                    // Accepts 13 to 99 inclusive; for example "12" and "100" fail, and so does
                    // "abc" through the parse step above.
                    if (MIN_USER_AGE > age || 99 < age) {
                        Toast.makeText(getActivity(), badAgeMessage, Toast.LENGTH_SHORT).show();

                        return passed;
                    }

                }
                passed = true;
            }
        }

        return passed;
    }

    /**
     * Handles a sticky refresh event; removing it first keeps it from being delivered again on the
     * next resume.
     */
    public void onEventMainThread(Events.RefreshUserDataStickyUI_ForMyProfileFragmentEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        updateFields();
    }

    /**
     * Loads the profile fields from user data into the cached values and the views. If there is no
     * user data, the views are set from the previous cached values, which start as 0 and null.
     */
    private void updateFields() {

        UserDataGson user = TalkIoApplication.getInstance().getSessionManager().getUserData();

        if (user != null) {
            mSex = user.sex;
            mNickName = user.userNick;
            mAge = user.age;

            // Only registered users can edit location. For others the text is cleared and the
            // field disabled, which also hides the remove button.
            if (user.isRegistered) {
                mLongitude = user.userLongitude;
                mLatitude = user.userLatitude;
                mLocation = user.userLocation;
                mLocationTv.setText(mLocation);
                refreshRemoveLocationButtonVisibility();

                mLocationTv.setEnabled(true);
            } else {
                mLocationTv.setText("");
                mLocationTv.setEnabled(false);
                refreshRemoveLocationButtonVisibility();
            }
        }

        // The stored sex value is used directly as the spinner position.
        mGenderSpinner.setSelection(mSex);
        mNickNameEt.setText(TextUtils.isEmpty(mNickName) ? "" : mNickName);
        // An age of 0 is shown as an empty field rather than "0".
        if (mAge != 0) {
            mAgeEt.setText(Integer.toString(mAge));
        } else {
            mAgeEt.setText("");
        }

    }


    /**
     * Delivers a picked location. The coordinates and address are held in the views and fields
     * until submit, where the text is compared with mLocation.
     */
    public void onEventMainThread(Events.LocationChosenStickyUiEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        mLatitude = event.mLatitude;
        mLongitude = event.mLongitude;
        mLocationTv.setText(event.mAddress);
        refreshRemoveLocationButtonVisibility();
        getTalkIoActivity().trackEvent("MyProfile_UI_Action", "Input_Tap",
                "Edit_Location_MyProfile");
    }


    /**
     * The remove button is shown only while the location text is non-empty.
     */
    private void refreshRemoveLocationButtonVisibility() {
        mRemoveLocationButton.setVisibility(TextUtils.isEmpty(mLocationTv.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the cropped image at once, then sends the file itself under user_avatar_media_id as
     * its own edit request, apart from the submit button.
     */
    public void onEvent(Events.ImageCroppedStickyUI_ForEditStatusFragmentEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        mStatusAvatarImageView.setImageDrawable(Drawable.createFromPath(event.mPath));

        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("user_avatar_media_id", new File(event.mPath));
        EventBus.getDefault().post(new Events.StartEditProfileEvent(dataBundle));
    }

    /**
     * Reloads the status tab after a refresh event and removes the sticky event so it runs once.
     */
    public void onEventMainThread(Events.RefreshUserDataStickyUI_ForEditStatusFragmentEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        refreshUserData();
    }

    /**
     * Closes the screen by sending a back press to the hosting activity.
     */
    public void onEventMainThread(Events.CloseEditStatusFragment event) {
        getActivity().onBackPressed();
    }

    public void setUserId(final int userId) {
        mUserId = userId;
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    public String getActionBarStringTitle() {
        return mFragmentName;
    }

    /**
     * For example, while the profile tab is selected the view is tracked as "MyProfile"; any other
     * tab counts as "MyStatus".
     */
    @Override
    public String getViewNameForTracking() {
        return sSelectedTab == EDIT_PROFILE_TAB ? "MyProfile"
                : "MyStatus";
    }


    /**
     * Choosing an entry copies that nickname into the nickname field without submitting it; cancel
     * only dismisses the dialog.
     */
    private void showSuggestedNicksDialog(final String[] suggestedNicks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mContext.getString(R.string.edit_status_profile_suggested_nicks_dialog_title));

        builder.setItems(suggestedNicks, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int position) {
                mNickNameEt.setText(suggestedNicks[position]);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Registered only while resumed, so the dialog opens only when this event arrives between
     * onResume and onPause.
     */
    public void onEventMainThread(Events.ShowSuggestedNicksDialogEvent event) {
        showSuggestedNicksDialog(event.suggestedNicks);
    }
}
