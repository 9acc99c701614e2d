/*
 * Binder that hands the service it was built with back to whichever client binds to it.
 */
package com.elrizo.jassigillsongs;

import android.os.Binder;

/**
 * Hands the bound service back to the client that bound it.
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
