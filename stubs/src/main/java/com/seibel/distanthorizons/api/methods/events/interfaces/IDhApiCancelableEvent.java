// Stand-in for Distant Horizons' IDhApiCancelableEvent: an event whose handlers may cancel it.
package com.seibel.distanthorizons.api.methods.events.interfaces;

public interface IDhApiCancelableEvent<T> extends IDhApiEvent<T> {
}
