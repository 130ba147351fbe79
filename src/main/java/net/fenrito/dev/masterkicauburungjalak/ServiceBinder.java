/*
 * Wraps a service object in a Binder for local binding, so a bound client can read serviceRef and
 * call the service's own methods directly.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients. It holds the service
 * weakly, so a bound client never keeps a destroyed service alive; get() may return null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T _service)
    {
        serviceRef = new WeakReference<>(_service);
    }
}
