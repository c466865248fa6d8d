// Plain stand-in for Ars Nouveau's ITimedEvent, written from this mod's calls.
package com.hollingsworth.arsnouveau.api.event;

public interface ITimedEvent {
    void tick(boolean serverSide);

    boolean isExpired();
}
