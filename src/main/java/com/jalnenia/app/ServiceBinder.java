package com.jalnenia.app;

import android.os.Binder;

/* The binder a bound client gets from onBind(): it hands the service back. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
