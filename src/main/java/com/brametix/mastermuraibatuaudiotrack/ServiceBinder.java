package com.brametix.mastermuraibatuaudiotrack;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance. The reference is weak, so serviceReference.get() may return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
