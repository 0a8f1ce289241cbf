/*
 * Wraps a service instance for clients in the same process that bind to it, who read it back
 * through serviceRef.
 */
package com.mivorio.dev546104.app960205;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, because a client
 * can keep the binder after the service is gone; serviceRef.get() then returns null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
