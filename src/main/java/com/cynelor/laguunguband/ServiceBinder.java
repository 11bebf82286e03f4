package com.cynelor.laguunguband;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its clients. The reference is weak so a binder kept by the system
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
