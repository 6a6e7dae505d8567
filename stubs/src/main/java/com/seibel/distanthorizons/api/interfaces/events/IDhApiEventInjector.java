// Stand-in for Distant Horizons' IDhApiEventInjector: binds handlers to DH events (the stand-in can also fire them).
package com.seibel.distanthorizons.api.interfaces.events;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;

public interface IDhApiEventInjector {
    <T extends IDhApiEvent<?>> void bind(Class<T> event, T handler);

    boolean unbind(Class<?> event, Class<?> handlerClass);

    /** Fires every handler bound to the event; true if one canceled it. */
    <P> boolean fireAllEvents(Class<? extends IDhApiEvent<P>> event, P value);
}
