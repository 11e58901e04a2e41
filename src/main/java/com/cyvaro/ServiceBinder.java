/*
 * Wraps a service instance in a Binder so that a locally bound client can call it directly.
 */
package com.cyvaro;

import android.os.Binder;

// Binder returned by onBind: hands the bound client the service itself
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
