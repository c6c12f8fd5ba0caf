/*
 * Keeps subscriptions in a copy-on-write list and delivers each event on the publisher's own
 * thread, before publish returns. An event goes to every subscription whose channel list contains
 * the event's channel, except the publisher's own subscription. The token that subscribe returns
 * is the Subscription object itself. Publish and unsubscribe compare tokens by identity, because
 * Subscription has no equals. SHARED is one process-wide bus.
 */
package csdk.gluiap.eventbus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands events between the SDKs. A subscriber names the channels it listens to and gets a token,
 * under which it publishes and unsubscribes; an event reaches every other subscriber of its
 * channel, at once and in the order they subscribed.
 */
public class GluEventBus {

    public interface IEventHandler {
        void handleEvent(GluEventBus eventBus, Object sender, String handlerId, Event event);
    }

    public static class Event {
        public final String channel;
        public final String action;
        public final Object context;
        public final Map<String, Object> data;

        public Event(String channel, String action, Object context, Map<String, Object> data) {
            this.channel = channel;
            this.action = action;
            this.context = context;
            this.data = data;
        }
    }

    public static final GluEventBus SHARED = new GluEventBus();

    /**
     * Publish iterates a snapshot, so a handler may subscribe or unsubscribe during delivery
     * without breaking the loop; a subscription added mid-publish misses that event.
     */
    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();

    /**
     * The initiator is not kept, and ids are not checked for uniqueness.
     */
    public Object subscribe(Object initiator, String id, List<String> channels, IEventHandler handler) {
        Subscription subscription = new Subscription(id, channels, handler);
        mSubscriptions.add(subscription);
        return subscription;
    }

    public void unsubscribe(Object token) {
        mSubscriptions.remove(token);
    }

    public void publish(Object token, Event event) {
        for (Subscription subscription : mSubscriptions) {
            // A null token skips nobody, so every subscriber of the channel gets the event.
            if (subscription != token && subscription.channels.contains(event.channel)) {
                subscription.handler.handleEvent(this, token, subscription.id, event);
            }
        }
    }

    private static class Subscription {
        final String id;
        final List<String> channels;
        final IEventHandler handler;

        Subscription(String id, List<String> channels, IEventHandler handler) {
            this.id = id;
            this.channels = channels;
            this.handler = handler;
        }
    }
}
