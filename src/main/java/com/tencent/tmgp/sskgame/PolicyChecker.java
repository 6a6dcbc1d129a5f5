/*
 * Shows a full-screen privacy-policy overlay on an activity until the user agrees, and stores that
 * agreement in PlayerPrefs. Check skips the overlay and calls the listener at once when the stored
 * flag is nonzero. Refusing turns the same views into a notice: confirm finishes the activity and
 * cancel goes back to the policy text. Agreeing sets two flags, removes the overlay and calls the
 * listener. While the overlay is shown, the host activity routes its touch events into it through
 * the two touch methods.
 */
package com.tencent.tmgp.sskgame;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tmgp.PlayerPrefs;

import java.io.InputStream;

public class PolicyChecker {
    private PolicyListener mListener;
    private TextView mTitleView;
    private Button mConfirmButton;
    private Button mQuitButton;
    private TextView mTextView;
    private View mDialogView;
    private Activity mActivity;

    public void Check(Activity activity, PolicyListener listener) {
        mActivity = activity;
        mListener = listener;
        // The default of 0 means a first launch shows the dialog, and any nonzero value counts as
        // agreed. When the listener is null and the flag is set, nothing happens.
        if(PlayerPrefs.getInt("HasAgreementInPrefs_Native", 0) == 0) {
            showDialog();
        } else if(mListener != null) {
            mListener.OnComplete();
        }
    }

    private void showDialog() {
        // The view is inflated with no root and then added with MATCH_PARENT parameters, so it
        // covers the activity's whole content area.
        mDialogView = mActivity.getLayoutInflater().inflate(
                R.layout.ssk_layout, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.
                LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mActivity.addContentView(mDialogView, layoutParams);
        mTextView = mDialogView.findViewById(R.id.ssk_content);
        mTitleView = mDialogView.findViewById(R.id.ssk_title);
        mConfirmButton = mDialogView.findViewById(R.id.ssk_confirm_btn);
        mQuitButton = mDialogView.findViewById(R.id.ssk_quit_btn);
        // LinkMovementMethod makes links in the loaded HTML clickable.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        showContent();
    }

    /**
     * Both screens share the same two buttons, so each visit sets the listeners again and replaces
     * the notice screen's handlers.
     */
    private void showContent() {
            setHtml("policy_content.html");
            mTitleView.setText(mActivity.getString(R.string.ssk_policy));
            mConfirmButton.setText(mActivity.getString(R.string.ssk_agree));
            mQuitButton.setText(mActivity.getString(R.string.ssk_refuse));
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flags are written before the overlay is removed and the listener runs,
                    // so any later Check goes straight to OnComplete.
                    PlayerPrefs.setInt("HasAgreementInPrefs_Native", 1);
                    PlayerPrefs.setInt("HasAgreementInPrefs_OnAppLaunch", 1);
                    ((ViewGroup) mDialogView.getParent()).removeView(mDialogView);
                    if (mListener != null) {
                        mListener.OnComplete();
                    }
                }
            });
            mQuitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNotice();
                }
            });
    }

    private void showNotice() {
        setHtml("policy_notice.html");
        mConfirmButton.setText(mActivity.getString(R.string.ssk_confirm));
        mQuitButton.setText(mActivity.getString(R.string.ssk_cancel));
        mTitleView.setText(mActivity.getString(R.string.ssk_notice));
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity finishes without setting the flag, so the policy dialog appears
                // again on the next launch.
                mActivity.finish();
            }
        });
        mQuitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showContent();
            }
        });
    }

    private void setHtml(String fileName) {
        try {
            InputStream inputStream = mActivity.getAssets().open(fileName);
            // The buffer is sized from available() and filled with one read. The bytes are then
            // decoded with the platform default charset.
            int length = inputStream.available();
            byte[] buffer = new byte[length];
            inputStream.read(buffer);
            inputStream.close();
            String contentString = new String(buffer);

            // API 24 and above use the overload that takes flags, and older versions use the
            // single-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mTextView.setText(Html.fromHtml(contentString, Html.FROM_HTML_MODE_LEGACY));
            } else {
                mTextView.setText(Html.fromHtml(contentString));
            }

        } catch (Exception e) {
            // On failure the error is only logged, and the text view keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no overlay, the event is reported as consumed and goes nowhere.
        if(mDialogView == null) {
            return true;
        }

        return mDialogView.dispatchTouchEvent(ev);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if(mDialogView == null) {
            return true;
        }

        return mDialogView.onTouchEvent(event);
    }
}
