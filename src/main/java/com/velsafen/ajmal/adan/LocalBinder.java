/*
 * Gives bound clients the service through a weak reference, so the binder does not keep the
 * service alive; get() returns null once it has been collected.
 */
package com.velsafen.ajmal.adan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a service bound inside the app: it hands its clients the service itself. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
