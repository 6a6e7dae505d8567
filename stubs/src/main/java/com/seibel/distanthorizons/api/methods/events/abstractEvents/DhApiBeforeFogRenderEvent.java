// Stand-in for Distant Horizons' DhApiBeforeFogRenderEvent: fired before DH draws its LOD fog.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiCancelableEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiMutableFogRenderParam;

public abstract class DhApiBeforeFogRenderEvent implements IDhApiCancelableEvent<DhApiBeforeFogRenderEvent.EventParam> {
    public abstract void beforeRender(DhApiCancelableEventParam<EventParam> event);

    @Override
    public final void fireEvent(DhApiEventParam<EventParam> input) {
        beforeRender((DhApiCancelableEventParam<EventParam>) input);
    }

    public static class EventParam {
        private final DhApiMutableFogRenderParam fogRenderParam;

        public EventParam(DhApiMutableFogRenderParam fogRenderParam) {
            this.fogRenderParam = fogRenderParam;
        }

        public DhApiMutableFogRenderParam getFogRenderParam() {
            return fogRenderParam;
        }
    }
}
