package com.valvarix.sykrdalyinsurance;

import android.os.Binder;

/**
 * Binder that hands out the service it was made with.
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
