package com.squareup.otto;

import android.os.Handler;
import android.os.Looper;

/**
 * Helper bus with convenience constructors that works on the UI (main) thread.
 */
public class UiThreadBus extends HandlerBus
{
    /**
     * Constructor that delegates to {@code this((String) null)}.
     */
    public UiThreadBus()
    {
        this((String) null);
    }


    /**
     * Creates a new bus bound to the main looper using an "ANY" ThreadEnforcer.
     * This bus lets you pass an identifier name for this bus.
     */
    public UiThreadBus(String identifier)
    {
        // alwaysPost is false here, so calls made on the UI thread run inline and others are
        // posted to it.
        super(new Handler(Looper.getMainLooper()), identifier);
    }

    /**
     * Constructor that delegates to {@code this(owner.getClass())}.
     */
    public UiThreadBus(Object owner)
    {
        this(owner.getClass());
    }

    /**
     * Constructor that delegates to {@code this(ownerClass.getCanonicalName())}.
     */
    public UiThreadBus(Class<?> ownerClass)
    {
        // getCanonicalName is null for anonymous and local classes, leaving the identifier null.
        this(ownerClass.getCanonicalName());
    }
}
