/*
 * Callback through which a user-status list result is handed back.
 */
package com.veldaro.nuba.android.api;

import com.veldaro.nuba.android.model.UserStatusList;

public interface UserStatusListener {
    /**
     * Receives the list, or an empty UserStatusList carrying the error code and message.
     */
    void onResult(UserStatusList result);
}
