/*
 * Builds a dialog from one inflated layout, with chained setters that fill in or hide its title, a
 * message, an edit field and one or two buttons, each returning this. The setters change the
 * inflated root view, and show() later attaches it to the dialog window, so any number of setters
 * may run before show(). The message and the edit field take turns: setMessage hides the edit
 * field and showEdit hides the message, so whichever is called last is the one shown. A button
 * click calls its listener with this wrapper and the clicked view, and when no listener was given
 * it dismisses the dialog.
 */
package com.smart.irecorder.view.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.irecorder.R;

/**
 * 自定义对话框
 */
public class CustomDialog {

    private Dialog mDialog;
    private final View mRootView;

    public CustomDialog(Context context) {
        mDialog = new Dialog(context);
        // No title bar and a transparent window background, so only the inflated layout is drawn.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Inflated once with no parent, so the setters can change it before show() attaches it as
        // the content view.
        mRootView = View.inflate(context, R.layout.dialog_custom, null);
    }

    /**
     * The resource-id overloads resolve their strings through the dialog's context and hand them
     * to the String versions, so the same empty-text rules apply.
     */
    public CustomDialog setTitle(int resId) {
        return setTitle(mDialog.getContext().getString(resId));
    }

    public CustomDialog setMessage(int resId) {
        return setMessage(mDialog.getContext().getString(resId));
    }

    public CustomDialog setButton(int text, OnClickListener listener) {
        return setButton(mDialog.getContext().getString(text), listener);
    }

    public CustomDialog setButton(int cancelText, OnClickListener cancel,
                                  int okText, OnClickListener ok) {
        return setButton(mDialog.getContext().getString(cancelText), cancel,
                mDialog.getContext().getString(okText), ok);
    }

    /**
     * A null or empty title returns early, so the title view keeps whatever visibility it had.
     */
    public CustomDialog setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return this;
        }
        TextView tvTitle = mRootView.findViewById(R.id.tv_dialog_title);
        tvTitle.setText(title);
        tvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Nothing changes for empty text, so an edit field shown earlier stays visible.
     */
    public CustomDialog setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return this;
        }
        mRootView.findViewById(R.id.et_dialog_edit).setVisibility(View.GONE);
        TextView tvContent = mRootView.findViewById(R.id.tv_dialog_content);
        tvContent.setText(message);
        tvContent.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialog dismissEdit() {
        mRootView.findViewById(R.id.et_dialog_edit).setVisibility(View.GONE);
        return this;
    }

    /**
     * Text and hint are set only when non-empty, so a null argument keeps the field's earlier
     * value, while the field is always made visible and the message hidden.
     */
    public CustomDialog showEdit(String text, String hint) {
        EditText etEdit = mRootView.findViewById(R.id.et_dialog_edit);
        if (!TextUtils.isEmpty(text)) {
            etEdit.setText(text);
        }
        if (!TextUtils.isEmpty(hint)) {
            etEdit.setHint(hint);
        }
        etEdit.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.tv_dialog_content).setVisibility(View.GONE);
        return this;
    }

    /**
     * A single button always goes into the ok slot and the cancel slot is hidden. Empty text
     * leaves both slots untouched.
     */
    public CustomDialog setButton(String text, final OnClickListener listener) {
        if (TextUtils.isEmpty(text)) {
            return this;
        }
        TextView left = mRootView.findViewById(R.id.tv_dialog_cancel);
        TextView right = mRootView.findViewById(R.id.tv_dialog_ok);
        right.setText(text);
        right.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(CustomDialog.this, v);
            } else {
                dismiss();
            }
        });

        right.setVisibility(View.VISIBLE);
        left.setVisibility(View.GONE);
        return this;
    }

    /**
     * Each side is set only when its text is non-empty. Unlike the single-button form, neither
     * slot is hidden here, so a side left out keeps the visibility it already had.
     */
    public CustomDialog setButton(String cancelText, final OnClickListener cancelListener,
                                  String okText, final OnClickListener okListener) {
        if (!TextUtils.isEmpty(cancelText)) {
            TextView left = mRootView.findViewById(R.id.tv_dialog_cancel);
            left.setText(cancelText);
            left.setOnClickListener(v -> {
                if (cancelListener != null) {
                    cancelListener.onClick(CustomDialog.this, v);
                } else {
                    dismiss();
                }
            });
            left.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(okText)) {
            TextView ok = mRootView.findViewById(R.id.tv_dialog_ok);
            ok.setText(okText);
            ok.setOnClickListener(v -> {
                if (okListener != null) {
                    okListener.onClick(CustomDialog.this, v);
                } else {
                    dismiss();
                }
            });

            ok.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * One flag drives both the back-key cancel and the outside-touch cancel.
     */
    public CustomDialog setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * Enables or disables both button slots together, whether or not they are visible.
     */
    public CustomDialog setEnableButton(boolean enable) {
        mRootView.findViewById(R.id.tv_dialog_cancel).setEnabled(enable);
        mRootView.findViewById(R.id.tv_dialog_ok).setEnabled(enable);
        return this;
    }

    /**
     * Returns the edit field even when it is hidden, so callers can read the entered text after a
     * click.
     */
    public EditText getEditText() {
        return mRootView.findViewById(R.id.et_dialog_edit);
    }

    public CustomDialog show() {
        Window window = mDialog.getWindow();
        // Window width is MATCH_PARENT, and the dimension is set as left and right padding on the
        // decor view, so the dialog spans the screen width minus that inset on each side.
        int padding = mDialog.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_content_pading);
        window.getDecorView().setPadding(padding, 0, padding, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);

        // The content view is attached only here, after all setters have run.
        mDialog.setContentView(mRootView);
        mDialog.show();

        // Focus and selection need the view to be attached, so this runs after show(). All the
        // text is selected, so typing replaces the preset text, and setSelectAllOnFocus selects it
        // again each time the field regains focus.
        if (getEditText().getVisibility() == View.VISIBLE) {
            EditText et = getEditText();
            et.selectAll();
            et.setSelectAllOnFocus(true);
            et.requestFocus();
        }

        return this;
    }

    public void dismiss() {
        if (mDialog == null) {
            return;
        }
        mDialog.dismiss();
    }

    /**
     * A listener passed to setButton takes the place of the automatic dismiss and can call
     * dialog.dismiss() itself.
     */
    public interface OnClickListener {
        void onClick(CustomDialog dialog, View v);
    }

}
