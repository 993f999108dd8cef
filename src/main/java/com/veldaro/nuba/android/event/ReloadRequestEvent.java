/*
 * An empty class, so only an instance's type carries meaning.
 */
package com.veldaro.nuba.android.event;

public class ReloadRequestEvent {
}
