/*
 * A long press on a list row whose item is a Place opens a location info dialog showing the
 * place's name and description.
 */
package com.veldaro.nuba.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.veldaro.nuba.android.model.Place;
import com.veldaro.nuba.util.DialogUtil;

public class ItemDetailsLongClickListener implements AdapterView.OnItemLongClickListener {

    Activity activity;

    public ItemDetailsLongClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Any exception, such as a row item that is not a Place, is dropped. The method still
        // returns true, so the long press counts as handled in every case.
        try {
            Place item = (Place) parent.getItemAtPosition(position);
            DialogUtil.showLocationInfoDialog(activity, item.getName(), null, item.getDescription());
        } catch (Exception e) {
        }
        return true;
    }
}
