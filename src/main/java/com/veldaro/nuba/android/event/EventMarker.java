/*
 * An empty class with no state or behaviour, so only its type identifies it.
 */
package com.veldaro.nuba.android.event;

public class EventMarker {
}
