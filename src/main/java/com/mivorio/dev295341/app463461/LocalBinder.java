package com.mivorio.dev295341.app463461;

import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Binder of a service used inside the app's own process: it hands the bound client the service itself.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // Held weakly, so the binder does not keep the service alive. Clients must check get() for
        // null.
        serviceRef = new WeakReference<>(service);
    }
}
