/*
 * Wraps a service in a Binder so a client in the same process can get it back through getService.
 */
package com.melbebex.djakusukadia;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound to.
 */
class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
