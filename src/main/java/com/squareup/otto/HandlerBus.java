package com.squareup.otto;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A bus that is Handler aware. Events are queued and dispatched on the thread of the
 * {@link Looper} associated with the given {@link Handler}.
 * Any exception thrown by a subscriber while handling an event is logged instead of propagated.
 */
public class HandlerBus extends Bus
{
    /** A constant <code>String</code> to enable TAG logging. */
    private static final String TAG = HandlerBus.class.getSimpleName();
    /** A {@link Handler} to post queued events. */
    private final Handler handler;
    /** By default, the bus checks whether the current thread is the same as the bus's. If that is the case, the
     * work is done immediately. This flag changes that behaviour, and always posts to the handler instead. */
    final private boolean alwaysPost;

    /**
     * Constructor that delegates to {@code this(handler, null, false)}.
     */
    public HandlerBus(Handler handler)
    {
        this(handler, null, false);
    }

    /**
     * Constructor that delegates to {@code this(handler, identifier, false)}.
     */
    public HandlerBus(Handler handler, String identifier)
    {
        this(handler, identifier, false);
    }

    /**
     * Default constructor. Just creates a new bus using an "ANY" {@link ThreadEnforcer}.
     *
     * @param handler {@code Handler} A handler associated to the bus thread looper.
     *
     * @param identifier {@link String} identifier name for this bus.
     *
     * @param alwaysPost By default, the bus checks whether the current thread is the same as the bus's. If that is
     * the case, the work is done immediately. This flag changes that behaviour, and always posts to the handler instead. */
    public HandlerBus(Handler handler, String identifier, boolean alwaysPost)
    {
        // ANY lets post and register be called from any thread. The hop to the looper thread
        // happens in doInLooperThread, not in the enforcer.
        super(ThreadEnforcer.ANY, identifier);
        this.handler = handler;
        this.alwaysPost = alwaysPost;
    }

    /* (non-Javadoc)
     * @see com.squareup.otto.Bus#enqueueEvent(java.lang.Object, com.squareup.otto.EventHandler)
     */
    @Override
    protected void enqueueEvent(final Object event, final EventHandler handler)
    {
        // Enqueue and dispatch go through the same handler. From one thread, a posted enqueue
        // therefore runs before the dispatch posted after it.
        doInLooperThread(new Runnable()
        {
            @Override
            public void run()
            {
                HandlerBus.super.enqueueEvent(event, handler);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.squareup.otto.Bus#dispatchQueuedEvents()
     */
    @Override
    protected void dispatchQueuedEvents()
    {
        doInLooperThread(new Runnable()
        {
            @Override
            public void run()
            {
                HandlerBus.super.dispatchQueuedEvents();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.squareup.otto.Bus#dispatch(java.lang.Object, com.squareup.otto.EventHandler)
     */
    @Override
    protected void dispatch(Object event, EventHandler wrapper)
    {
        try
        {
           // Throwable also catches Errors, so a failing subscriber never throws out of dispatch.
           // The failure is only logged.
           wrapper.handleEvent(event);
        }
        catch (Throwable e)
        {
           Log.e(TAG, "Error dispatching event " + event + " to handler " + wrapper, e);
        }
    }

    /**
     * Executes the runnable on the bus's thread.
     * If we are already in the bus's thread and alwaysPost is not set, the runnable is run immediately.
     * Otherwise, it is posted to the handler.
     *
     * @param runnable the work to execute in the bus's thread.
     */
    private void doInLooperThread(Runnable runnable)
    {
        // On the looper thread with alwaysPost false, the work finishes before this returns.
        // Otherwise it returns at once and the work runs later on the looper.
        if (isCurrentThreadOnThisHandler() && !alwaysPost)
        {
            runnable.run();
        }
        else
        {
            handler.post(runnable);
        }
    }

    /**
     * Check if the current thread's Looper is the handler's Looper.
     * @return true if we are in the handler thread. False otherwise.
     */
    private boolean isCurrentThreadOnThisHandler()
    {
        // Looper.myLooper() is null on a thread without a looper, so such callers always post.
        return Looper.myLooper() == handler.getLooper();
    }
}
