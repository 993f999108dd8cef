/*
 * Shows the current text length against a maximum in a counter view as "length / max", switching
 * to a warning style once the text is longer than the maximum. Only onTextChanged does any work.
 */
package com.veldaro.nuba;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Shows the current length of the text against the maximum length
 */
class CharCounterWatcher implements TextWatcher {
    private final int maxLength;
    private final Context context;
    private final TextView counterView;

    public CharCounterWatcher(Context context, TextView v, int maxlen) {
        this.context = context;
        counterView = v;
        maxLength = maxlen;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null && s.length() > 0) {

            // Example: 12 characters with maxLength 10 give "12 / 10" and the too-long style;
            // exactly 10 characters still count as OK.
            counterView.setText(String.valueOf(s.length()) + " / " + maxLength);

            if (s.length() > maxLength) {
                counterView.setTextAppearance(context, R.style.noteTooLongStyle);
            } else {
                counterView.setTextAppearance(context, R.style.noteLengthOKStyle);
            }
        } else {
            // Null or empty text clears the counter rather than showing "0 / max".
            counterView.setText(null);
            counterView.setTextAppearance(context, R.style.noteLengthOKStyle);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
