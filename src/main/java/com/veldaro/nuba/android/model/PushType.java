/*
 * Four push kinds, defined as plain constants with no codes or fields.
 */
package com.veldaro.nuba.android.model;

public enum PushType {
    STATUS,
    LOC_UPDATE,
    CONFIG,
    FAVS
}
