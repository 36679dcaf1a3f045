/*
 * Shows a small dialog that cannot be cancelled, holding one image that first plays a loading
 * animation and then a check-mark animation. show() must run first, and then load() and ok() swap
 * the drawable of the same ImageView and start it when it can animate. The back key and outside
 * touches do nothing, so only dismiss() closes the dialog.
 */
package com.smart.irecorder.view.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.smart.irecorder.R;
import com.smart.irecorder.common.DpMetrics;

/**
 * <pre>
 *     desc   : 对话框，显示对钩图案
 * </pre>
 */
public class OkDialog {

    private Dialog mDialog;
    private final View mRootView;

    public OkDialog(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mRootView = View.inflate(context, R.layout.dialog_ok, null);
    }

    public void show() {
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setContentView(mRootView);
        // The window size is set after show(), with 144 and 120 passed through DpMetrics.dp2px for
        // width and height.
        mDialog.show();

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = DpMetrics.dp2px(144, mDialog.getContext());
        attributes.height = DpMetrics.dp2px(120, mDialog.getContext());
        window.setAttributes(attributes);
    }

    public void load() {
        ImageView view = mRootView.findViewById(R.id.iv_ok);
        view.setImageResource(R.drawable.ic_dialog_loading_animated);
        // The drawable is started only when it is Animatable, and any other drawable is shown as a
        // static image.
        Drawable drawable = view.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public void ok() {
        ImageView view = mRootView.findViewById(R.id.iv_ok);
        // Replaces the loading drawable in the same view, so the loading animation is no longer
        // shown.
        view.setImageResource(R.drawable.ic_dialog_ok_animated);
        Drawable drawable = view.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    public void dismiss() {
        mDialog.dismiss();
    }

}
