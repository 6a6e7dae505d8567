// Stand-in for Distant Horizons' IDhApiEvent: a handler bound to one DH event.
package com.seibel.distanthorizons.api.methods.events.interfaces;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public interface IDhApiEvent<T> {
    void fireEvent(DhApiEventParam<T> input);
}
