/*
 * Shows one image, whose URL comes from the image_url argument, in a full-screen untitled dialog,
 * loading it into a WebView through AQuery; the close button or a touch outside dismisses it.
 */
package io.talk.beta.talkiomobile.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.androidquery.AQuery;

import io.talk.beta.talkiomobile.R;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectView;

public class ImagePreviewDialogFragment extends RoboDialogFragment {

    @InjectView(R.id.image_preview_wv)
    private WebView mWebView;
    @InjectView(R.id.close_image_preview_screen_btn)
    private ImageView mCloseImageView;

    private Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_dialog_fragment, container, false);
        mDialog = getDialog();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so the no-title full-screen
        // theme applies to it.
        setStyle(STYLE_NO_TITLE, R.style.dialog_full_screen);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must carry image_url; the fragment has no other source for the image.
        String imageUrl = getArguments().getString("image_url");

        new AQuery(getView()).id(mWebView).webImage(imageUrl);

        mCloseImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ImagePreviewDialogFragment.this.dismiss();
            }
        });
    }
}
