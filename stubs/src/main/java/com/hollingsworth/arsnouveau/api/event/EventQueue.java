// Plain stand-in for Ars Nouveau's EventQueue, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.event;

import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private static final EventQueue SERVER = new EventQueue();
    private final List<ITimedEvent> events = new ArrayList<>();

    public static EventQueue getServerInstance() {
        return SERVER;
    }

    public void addEvent(ITimedEvent event) {
        events.add(event);
    }

    public void tick(boolean serverSide) {
        for (ITimedEvent event : List.copyOf(events)) {
            event.tick(serverSide);
        }
        events.removeIf(ITimedEvent::isExpired);
    }
}
