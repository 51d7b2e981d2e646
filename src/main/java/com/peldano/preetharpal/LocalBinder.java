/*
 * Holds one typed service reference. A client casts the binder returned by onBind and calls
 * getService to reach that same instance.
 */
package com.peldano.preetharpal;

import android.os.Binder;

// Hands a bound client in the same process the service itself.
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(final T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
