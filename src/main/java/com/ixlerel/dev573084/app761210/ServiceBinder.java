package com.ixlerel.dev573084.app761210;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds the service weakly, so a client must check the
 * reference for null before each use.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference is weak so that a bound client does not keep the service from being
        // collected.
        serviceRef = new WeakReference<>(service);
    }
}
