/*
 * Gives a preference row's icon a click action that opens a dialog with a title and a message,
 * both read from a TypedArray. fromTypedArray builds the listener, and bindIcon attaches it to the
 * row's icon view along with an optional drawable.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.veldaro.nuba.R;
import com.veldaro.nuba.util.DialogUtil;
import com.veldaro.nuba.util.ViewInflater;

public class InfoIconClickListener implements View.OnClickListener {

    private String message;
    private String title;
    private Context context;

    private InfoIconClickListener(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }


    @Override
    public void onClick(View v) {
        // The stored Context is turned into an Activity only when the icon is tapped, because the
        // dialog needs an Activity.
        DialogUtil.showDialog(ViewInflater.getActivity(context), title, message);
    }

    /**
     * Index 1 holds the message and index 0 the title. With no message it returns null, and
     * bindIcon then adds no click handler. A missing title is passed on as null.
     */
    public static InfoIconClickListener fromTypedArray(Context context, TypedArray a) {
        String msg = a.getString(1);
        if (msg == null) {
            return null;
        }
        String title = a.getString(0);
        InfoIconClickListener listener = new InfoIconClickListener(context, (title != null ? title.toString() : null),
                msg.toString());
        a.recycle();
        return listener;
    }

    /**
     * When a listener is given but no drawable, the icon falls back to the generic question image.
     * With no listener, only the given drawable (if any) is set.
     */
    public static void bindIcon(PreferenceViewHolder holder,
                                       Drawable imageRes,
                                       InfoIconClickListener listener) {

        View iconView = holder.findViewById(R.id.icon);
        if (iconView != null) {
            ImageView icon = (ImageView) iconView;
            if (imageRes != null)
                icon.setImageDrawable(imageRes);

            if (listener != null) {
                icon.setOnClickListener(listener);

                // no image resource provided, set generic question icon
                if (imageRes == null) {
                    icon.setImageResource(R.drawable.questionicongray);
                }
            }
        }
    }
}
