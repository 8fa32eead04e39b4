/*
 * Handlers are found by reflection at register time and cached per subscriber. Posting walks a
 * snapshot of all subscribers and invokes every handler whose parameter type accepts the event.
 * Locks guard only the two maps, so handler code always runs outside them and may post, register
 * or unregister.
 */
package com.selsaren.library.eventbus;

import com.selsaren.library.util.Timber;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers posted events to the public one-argument onEvent methods of registered subscribers,
 * choosing them by parameter type (an event also reaches handlers of its supertypes), on the
 * posting thread (ThreadMode.PostThread). The last sticky event of each class is kept and handed
 * to subscribers when they register.
 */
public class EventBus {

    /**
     * volatile makes the double-checked creation in getDefault publish a fully built instance.
     */
    private static volatile EventBus defaultInstance;

    private final Map<Object, List<Method>> subscribers = new LinkedHashMap<>();
    private final Map<Class<?>, Object> stickyEvents = new LinkedHashMap<>();

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }

    public void register(Object subscriber) {
        List<Method> handlers = new ArrayList<>();
        // getMethods lists public methods, inherited ones included; every onEvent overload is
        // kept, one per event type.
        for (Method method : subscriber.getClass().getMethods()) {
            if (method.getName().equals("onEvent") && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                handlers.add(method);
            }
        }
        List<Object> sticky;
        synchronized (this) {
            // The map keys by equals, so registering a subscriber again replaces its handler list
            // instead of doubling deliveries.
            subscribers.put(subscriber, handlers);
            sticky = new ArrayList<>(stickyEvents.values());
        }
        for (Object event : sticky) {
            deliver(subscriber, handlers, event);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        Map<Object, List<Method>> targets;
        synchronized (this) {
            // A subscriber removed while this post is running still gets this event, because
            // delivery walks the copy.
            targets = new LinkedHashMap<>(subscribers);
        }
        for (Map.Entry<Object, List<Method>> entry : targets.entrySet()) {
            deliver(entry.getKey(), entry.getValue(), event);
        }
    }

    /**
     * Keeps the event as the sticky one of its class, then posts it.
     */
    public void postSticky(Object event) {
        synchronized (this) {
            // Keyed by the exact runtime class, so a subclass event does not replace a sticky
            // event of its superclass.
            stickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    private void deliver(Object subscriber, List<Method> handlers, Object event) {
        for (Method handler : handlers) {
            // isInstance means an onEvent(Object) handler receives every event, and a primitive
            // parameter type never matches.
            if (handler.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.invoke(subscriber, event);
                } catch (InvocationTargetException e) {
                    // A throwing handler is logged, and delivery continues with the remaining
                    // handlers.
                    Timber.e("Could not dispatch event " + event.getClass() + " to " + subscriber.getClass(), e.getCause());
                } catch (IllegalAccessException e) {
                    // Not caught anywhere here: the exception reaches the poster and stops
                    // delivery to any later subscriber.
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
