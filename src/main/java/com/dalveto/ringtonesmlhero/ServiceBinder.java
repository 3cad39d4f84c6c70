/*
 * Gives a bound local client direct access to the service object through a public weak reference
 * instead of an interprocess interface.
 */
package com.dalveto.ringtonesmlhero;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; {@code serviceReference.get()} may
 * therefore return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
