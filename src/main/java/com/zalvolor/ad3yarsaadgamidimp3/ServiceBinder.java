/*
 * Wraps the service in a weak reference, so a client holding the binder does not keep the service
 * alive. Clients must check serviceRef.get() for null.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
