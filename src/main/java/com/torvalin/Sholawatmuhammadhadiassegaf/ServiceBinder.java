package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services, so that a bound component can reach the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // The reference is weak, so a client holding the binder does not keep the service alive,
        // and get() may return null.
        serviceReference = new WeakReference<T>(service);
    }
}
