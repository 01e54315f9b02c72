package com.RaldaRa.AhmedAlMaslawi;

import android.os.Binder;

/**
 * Returned from onBind, so that a client bound in the same process reaches the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
