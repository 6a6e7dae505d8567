// Stand-in for Distant Horizons' DhApiCancelableEventParam: an event value that handlers may cancel (none here does).
package com.seibel.distanthorizons.api.methods.events.sharedParameterObjects;

public class DhApiCancelableEventParam<T> extends DhApiEventParam<T> {
    public DhApiCancelableEventParam(T value) {
        super(value);
    }
}
