/*
 * Wraps a service in a Binder for in-process clients, keeping only a weak reference that clears
 * once the service is collected.
 */
package com.mivorio.dev842139.app961336;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
