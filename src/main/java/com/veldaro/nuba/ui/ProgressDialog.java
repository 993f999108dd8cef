/*
 * Shows the progress-bar layout in MessageDialog's full-width, untitled, non-cancelable frame.
 */
package com.veldaro.nuba.ui;

import android.content.Context;

import com.veldaro.nuba.R;

public class ProgressDialog extends MessageDialog {

    public ProgressDialog(Context context){
        super(context, R.layout.customprogressbardialogview);
        setCancelable(false);
    }

}
