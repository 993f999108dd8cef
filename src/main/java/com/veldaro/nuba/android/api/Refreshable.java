/*
 * Single refresh entry point. StatsFragment implements it by clearing its adapters.
 */
package com.veldaro.nuba.android.api;

public interface Refreshable {
    void refresh();
}
