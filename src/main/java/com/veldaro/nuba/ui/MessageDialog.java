package com.veldaro.nuba.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.veldaro.nuba.R;
import com.veldaro.nuba.util.DialogUtil;

public class MessageDialog extends Dialog {

    /**
     * Wrapper for popups that can be cancelled with just an OK button and no special actions.
     * @param context Activity context. must be set during construction.
     */
    public MessageDialog(Context context){
        // Only this constructor wires an OK button. The layout constructor leaves that to
        // subclasses.
        this(context, R.layout.customonebuttondialogview);
        Button okButton = findViewById(R.id.dialogOkButton);
        // Dismisses on the first touch event, which is the press, and consumes it so no click
        // follows.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DialogUtil.dismissDialog();
                return true;
            }
        });
    }

    /**
     *
     * @param context Activity context. must be set during construction.
     * @param layoutId id to the dialog's layout
     */
    public MessageDialog(Context context, int layoutId){
        super(context);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(layoutId);
        // The width is set after setContentView. Not cancelable: back presses and outside taps do
        // not close it.
        matchWidth();
        setCancelable(false);
    }

    public void setBodyText(String s) {
        TextView body = getBodyView();
        body.setText(s);
    }

    /**
     * The movement method is what makes the links in the spans respond to taps.
     */
    public void setLinkBodyText(SpannableString ssb) {
        TextView body = getBodyView();
        body.setText(ssb);
        body.setMovementMethod(LinkMovementMethod.getInstance());
    }
    public void setBodyCharSequence(CharSequence s) {
        getBodyView().setText(s);
    }

    /**
     * Get the TextView for the body. Can be used to set font size/color etc.
     */
    public TextView getBodyView() {
        return findViewById(R.id.dialogBodyText);
    }

    /**
     * Set the text of the header view. If 0, hides the header view
     * @param messageId
     */
    @Override
    public void setTitle(int messageId) {
        // Once the header is hidden, a later non-zero id sets its text but does not make it
        // visible again.
        TextView header =  findViewById(R.id.dialogHeaderText);
        if (messageId!=0) {
            header.setText(messageId);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Set header to string. If String is null, hide header view
     * @param title
     */
    public void setHeaderText(String title) {
        TextView header =  findViewById(R.id.dialogHeaderText);
        if (title!=null) {
            header.setText(title);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * Expand dialog box to the full width of the screen
     */
    private void matchWidth(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }
}
