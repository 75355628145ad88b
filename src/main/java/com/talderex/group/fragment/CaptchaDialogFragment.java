/*
 * Dialog that shows a captcha image loaded from a URL, together with a text field where the user
 * types the answer. The host activity must implement CaptchaDialogListener; onAttach enforces
 * this, and the Send and Cancel buttons forward to the listener with this dialog as the argument.
 * The host can then read the typed text and the captcha token through getCaptchaString and
 * getCaptchaToken and close the dialog with doDismiss. The token and URL are passed into the
 * constructor and kept only in fields, so a dialog that the system recreates closes.
 */
package com.talderex.group.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.talderex.group.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

@SuppressLint("ValidFragment")
public class CaptchaDialogFragment extends SherlockDialogFragment {
    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. Each method
     * passes the DialogFragment in case the host needs to query it.
     */
    public interface CaptchaDialogListener {
        /**
         * Called when Send is tapped; the host usually reads getCaptchaString and getCaptchaToken
         * from the dialog it receives.
         */
        public void onClickPositivieButton(SherlockDialogFragment dialog);

        public void onClickNegativeButton(SherlockDialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    private CaptchaDialogListener mListener;
    private EditText mCaptchaEditText;
    private ImageView mCaptchaImage;
    private Button mCancelButton;
    private Button mSendButton;
    private String mCaptchaUrl;
    private String mCaptchaToken;
    private DisplayImageOptions options;

    public CaptchaDialogFragment() {
    }

    /**
     * night picks the placeholder drawable used before the image arrives and when the URL is
     * empty.
     */
    public CaptchaDialogFragment(boolean night, String captchaToken, String captchaUrl) {
        super();
        this.mCaptchaToken = captchaToken;
        this.mCaptchaUrl = captchaUrl;

        int imageRid = night ? R.drawable.default_image_night : R.drawable.default_image_day;
        // Memory and disk caching are both off, so each display fetches the captcha again instead
        // of showing an older image. RGB_565 and in-sample scaling keep the bitmap small.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(imageRid)
                .showStubImage(imageRid)
                .delayBeforeLoading(0)
                .resetViewBeforeLoading(true)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CaptchaDialogListener so we can send events to the
            // host
            mListener = (CaptchaDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implements CaptchaDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ll_identify, container, false);
        
        mCaptchaImage = (ImageView) view.findViewById(R.id.img_captcha);
        mCaptchaEditText = (EditText) view.findViewById(R.id.tv_captcha);
        mCancelButton = (Button) view.findViewById(R.id.btn_cancel);
        mSendButton = (Button) view.findViewById(R.id.btn_send);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickNegativeButton(CaptchaDialogFragment.this);
            }
        });
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickPositivieButton(CaptchaDialogFragment.this);
            }
        });
        // The image loads asynchronously. Until it finishes, the stub image is shown, because
        // resetViewBeforeLoading clears any previous picture.
        ImageLoader.getInstance().displayImage(mCaptchaUrl, mCaptchaImage, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
            	// The loaded bitmap is also set here by hand. If loading fails, the stub
            	// placeholder stays and nothing is reported to the listener.
            	mCaptchaImage.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
            }
        });
        
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is set on the dialog created by the superclass, so it appears above the
        // inflated content.
        dialog.setTitle(R.string.mail_captcha_dialog_title);
        return dialog;
    }
    
    public void doDismiss() {
        // Does nothing when the fragment is not attached. The state-loss variant lets dismissal
        // run even after the activity has saved its state.
        if (getActivity() != null && isAdded()) {
            dismissAllowingStateLoss();
        }
    }
    
    public String getCaptchaString() {
        // Leading and trailing spaces are trimmed. This reads the field from onCreateView, so it
        // must only be called after the view exists.
        return mCaptchaEditText.getText().toString().trim();
    }
    
    public String getCaptchaToken() {
        return mCaptchaToken; 
    }
}
