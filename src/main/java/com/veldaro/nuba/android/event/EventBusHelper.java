/*
 * Wraps greenrobot EventBus's default bus behind one lazily created instance, so callers can post,
 * register and unregister through getInstance().
 */
package com.veldaro.nuba.android.event;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

    /**
     * The first getInstance call initialises this holder, and JVM class-initialisation locking
     * creates exactly one instance.
     */
    private static class SingletonHolder {
        static final EventBusHelper INSTANCE = new EventBusHelper();
    }

    private EventBusHelper() {

    }

    public static EventBusHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each of these three methods only delegates to the object returned by EventBus.getDefault().
     */
    public void post(Object anEvent) {
        EventBus.getDefault().post(anEvent);
    }

    public void register(Object anEventReceiver) {
        EventBus.getDefault().register(anEventReceiver);
    }

    public void unregister(Object anEventReceiver) {
        EventBus.getDefault().unregister(anEventReceiver);
    }

}
