/*
 * Tests HandlerBus and UiThreadBus, which deliver posted events to @Subscribe methods on a
 * handler's looper thread. Delivery runs at once when posting from that thread and is queued
 * otherwise, unless the bus is told always to post. Tests idle Robolectric's shadow loopers to run
 * queued deliveries, then check the order and thread of each delivery. Subscriber failures are
 * checked through ShadowLog, and bus names through toString. JUnit builds a new instance for each
 * test, so the shared recorder field starts empty every time.
 */
package com.squareup.otto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests for {@link HandlerBus} and {@link UiThreadBus}.
 */
@RunWith(RobolectricTestRunner.class)
public class HandlerBusTest
{
    /** Records each event and the thread that it arrived on. */
    public static class Recorder
    {
        /**
         * Copy-on-write lists let one thread append during delivery while the test thread reads
         * them, with no extra locking.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

        @Subscribe
        public void onEvent(String event)
        {
            events.add(event);
            threads.add(Thread.currentThread());
        }
    }

    /** A subscriber that throws the given failure. */
    public static class Failing
    {
        /**
         * Held as a Throwable so one fixture can throw either a checked Exception or an Error, the
         * two paths the bus logs differently.
         */
        final Throwable failure;

        Failing(Throwable failure)
        {
            this.failure = failure;
        }

        @Subscribe
        public void onEvent(String event) throws Throwable
        {
            throw failure;
        }
    }

    /** Produces a String event for each new subscriber. */
    public static class Producer
    {
        @Produce
        public String produce()
        {
            return "produced";
        }
    }

    private final Recorder recorder = new Recorder();

    /** Asserts that the given failures, and no others, were logged as errors under the bus's tag. */
    private void assertLogged(Throwable... failures)
    {
        // Every failure the bus catches is expected under this tag, and only those, so the count
        // must match exactly.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HandlerBus");
        assertEquals(failures.length, logs.size());
        for (int i = 0; i < failures.length; i++)
        {
            assertEquals(Log.ERROR, logs.get(i).type);
            // Otto rethrows an Error as it is and wraps an Exception in an InvocationTargetException.
            Throwable logged = logs.get(i).throwable;
            assertTrue(logged == failures[i] || logged.getCause() == failures[i]);
        }
    }

    @Test
    public void postOnLooperThreadDeliversBeforeReturning()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // Covers both constructors; the shared recorder is registered on each bus, so it ends with
        // two events.
        for (HandlerBus bus : new HandlerBus[] {new HandlerBus(handler), new HandlerBus(handler, "named")})
        {
            Recorder other = new Recorder();
            bus.register(recorder);
            bus.register(other);
            bus.post("event");
            assertEquals(Arrays.asList("event"), other.events);
            // Robolectric runs the test on the main looper thread, so delivery happened
            // synchronously on this thread.
            assertEquals(Arrays.asList(Thread.currentThread()), other.threads);
        }
        assertEquals(Arrays.asList("event", "event"), recorder.events);
    }

    @Test
    public void postFromWorkerThreadDeliversOnMainThreadInOrder() throws InterruptedException
    {
        final UiThreadBus bus = new UiThreadBus();
        bus.register(recorder);
        Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                bus.post("one");
                bus.post("two");
            }
        });
        worker.start();
        worker.join();
        // The worker is not the main looper's thread, so both posts were queued and nothing has
        // run yet.
        assertTrue(recorder.events.isEmpty());

        // Idling runs the queued messages in the order they were posted, on the test thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one", "two"), recorder.events);
        assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), recorder.threads);
    }

    @Test
    public void postFromMainThreadDeliversOnHandlerThreadInOrder()
    {
        HandlerThread thread = new HandlerThread("bus");
        thread.start();
        HandlerBus bus = new HandlerBus(new Handler(thread.getLooper()));
        bus.register(recorder);
        bus.post("one");
        bus.post("two");

        // Runs the two queued deliveries; the thread check then shows they ran on the handler's
        // thread.
        shadowOf(thread.getLooper()).idle();
        assertEquals(Arrays.asList("one", "two"), recorder.events);
        assertEquals(Arrays.asList(thread, thread), recorder.threads);
        // Stops the looper thread so it does not outlive the test.
        thread.quit();
    }

    @Test
    public void alwaysPostDefersDeliveryOnLooperThread()
    {
        // Passing true makes the bus queue events even when post is called on the looper thread
        // itself.
        HandlerBus bus = new HandlerBus(new Handler(Looper.getMainLooper()), "posting", true);
        bus.register(recorder);
        bus.post("one");
        bus.post("two");
        assertTrue(recorder.events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("one", "two"), recorder.events);
    }

    @Test
    public void failingSubscriberIsLoggedAndOthersStillGetTheEvent()
    {
        Exception exception = new Exception("exception");
        Error error = new AssertionError("error");
        UiThreadBus bus = new UiThreadBus();
        // Failing subscribers sit before and after the recorder, so a throw must not stop delivery
        // to the others; failures are expected in registration order.
        bus.register(new Failing(exception));
        bus.register(recorder);
        bus.register(new Failing(error));
        bus.post("event");

        assertEquals(Arrays.asList("event"), recorder.events);
        assertLogged(exception, error);
    }

    @Test
    public void failingSubscriberOfProducedEventIsLogged()
    {
        Error error = new AssertionError("error");
        UiThreadBus bus = new UiThreadBus();
        bus.register(new Producer());
        // Registering a subscriber triggers the existing producer at once, so the Error is logged
        // during register.
        bus.register(new Failing(error));
        assertLogged(error);

        // A late subscriber also receives the produced value on registration, not through post.
        bus.register(recorder);
        assertEquals(Arrays.asList("produced"), recorder.events);
    }

    @Test
    public void uiThreadBusIsNamedByItsOwner()
    {
        // A class or instance owner is named by its class's canonical name.
        String name = "[Bus \"" + HandlerBusTest.class.getCanonicalName() + "\"]";
        assertEquals("[Bus \"ui\"]", new UiThreadBus("ui").toString());
        assertEquals(name, new UiThreadBus(this).toString());
        assertEquals(name, new UiThreadBus(HandlerBusTest.class).toString());
        // An anonymous class has a null canonical name, so the name reads "null", the same as the
        // no-argument constructor.
        assertEquals("[Bus \"null\"]", new UiThreadBus(new Object() { }).toString());
        assertEquals("[Bus \"null\"]", new UiThreadBus().toString());
    }
}
