// Stand-in for Distant Horizons' DhApiEventParam: the value handed to an event handler.
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiEventParam<T> {
    public final T value;

    public DhApiEventParam(T value) {
        this.value = value;
    }
}
