/*
 * Wraps a service in a Binder that refers to it only weakly, so serviceRef.get() gives null once
 * the service is collected.
 */
package com.mivorio.dev663676.app661982;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it holds its service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
