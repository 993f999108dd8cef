/*
 * Enumerates three tab kinds: MAINTAB, MAPTAB and MAINTAB_FOR_CHANGE.
 */
package com.veldaro.nuba.android.event;

public enum TabType {
    MAINTAB, MAPTAB, MAINTAB_FOR_CHANGE

}
