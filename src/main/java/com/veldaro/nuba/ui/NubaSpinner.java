/*
 * A Spinner subclass with only the constructor that layout inflation calls, so XML can name it.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The app's spinner, as layouts name it (the days-back choice of the ledger email screen).
 */
public class NubaSpinner extends Spinner {

    public NubaSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
