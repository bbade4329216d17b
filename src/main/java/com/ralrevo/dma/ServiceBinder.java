/*
 * Holds the service only weakly, so a binder kept by a client does not keep the service object
 * alive; serviceRef.get() returns null once the service has been collected.
 */
package com.ralrevo.dma;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients in the same process reach the service through serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
