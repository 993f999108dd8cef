/*
 * Reads the InfoIcon attributes once, at construction, into an InfoIconClickListener. On each
 * bind, that listener is attached to the row's info icon. The NubaRadioGroup is set to the int
 * stored under this preference's key. Checked changes are routed through callChangeListener.
 */
package com.veldaro.nuba.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.R;
import com.veldaro.nuba.res.Styleable;

/**
 * A mode chosen with the NubaRadioGroup of its layout. The group shows the value stored under the
 * key in UserPreferences and offers a change to the change listener, which stores it or, answering
 * false, vetoes it. The info icon shows the infoTitle and infoText attributes.
 */
public class NubaRadioPreference extends Preference {

  private final InfoIconClickListener infoListener;

  public NubaRadioPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The attributes are read here, once per preference, not on every bind.
    infoListener = InfoIconClickListener.fromTypedArray(context,
        context.obtainStyledAttributes(attrs, Styleable.InfoIcon));
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    InfoIconClickListener.bindIcon(holder, null, infoListener);
    // The row's layout must contain R.id.radioGroup as a NubaRadioGroup, or this cast or the next
    // call fails.
    NubaRadioGroup group = (NubaRadioGroup) holder.findViewById(R.id.radioGroup);
    group.setCheckedByValue(ApplicationSession.getDataStore().getInt(getKey()));
    group.setOnCheckedChangeListener((view, button, id) -> callChangeListener(button.getValue()));
  }
}
