/*
 * Callback interface that receives a sub-tab id, the selected ids and a location fix.
 */
package com.veldaro.nuba.android.event;

import com.veldaro.nuba.android.model.LocationFix;

import java.util.List;

public interface SelectionListener {

    public void onItemsUpdated(int subTabId, List<Long> selected, LocationFix locationFix);

}
