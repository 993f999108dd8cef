package com.veldaro.nuba.ui;

import android.view.View;

/**
 * Prevent long press from doing anything
 */
public class ConsumeLongClickListener implements View.OnLongClickListener {

    /**
     * Returning true marks the long press as handled, so nothing else reacts.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
