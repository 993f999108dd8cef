/*
 * Response that holds a list of user statuses. The no-argument constructor leaves the list null.
 * toString prints the class name and the item count, and counts a null list as 0.
 */
package com.veldaro.nuba.android.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

public class UserStatusList extends ApiResponse {
    @Getter @Setter private ArrayList<UserStatus> userStatuses;

    public UserStatusList() {}
    public UserStatusList(ArrayList<UserStatus> userStatuses) {
        this.userStatuses = userStatuses;
    }

    @Override
    public String toString() {
        int count = userStatuses != null ? userStatuses.size() : 0;
        return getClass().getSimpleName() + " with " + count + " nr of items.";
    }
}
