// Stand-in for Distant Horizons' IDhApiEventInjector: binds handlers to DH events (the stand-in can also fire them).
package com.seibel.distanthorizons.api.interfaces.events;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;

public interface IDhApiEventInjector {
    <T extends IDhApiEvent<?>> void bind(Class<T> event, T handler);

    /** Fires every handler bound to the event (the host plays Distant Horizons' renderer). */
    <P> void fireAllEvents(Class<? extends IDhApiEvent<P>> event, P value);
}
