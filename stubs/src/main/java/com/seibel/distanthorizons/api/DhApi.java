// Stand-in for Distant Horizons' DhApi: the events injector and the (delayed) config access.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;
import com.seibel.distanthorizons.api.interfaces.config.client.IDhApiGraphicsConfig;
import com.seibel.distanthorizons.api.interfaces.events.IDhApiEventInjector;
import com.seibel.distanthorizons.api.methods.events.interfaces.IDhApiEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApi {
    public static final IDhApiEventInjector events = new Events();

    private DhApi() {
    }

    private static final class Events implements IDhApiEventInjector {
        private final Map<Class<?>, List<IDhApiEvent<?>>> handlers = new ConcurrentHashMap<>();

        public <T extends IDhApiEvent<?>> void bind(Class<T> event, T handler) {
            handlers.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(handler);
        }

        @SuppressWarnings("unchecked")
        public <P> void fireAllEvents(Class<? extends IDhApiEvent<P>> event, P value) {
            DhApiCancelableEventParam<P> param = new DhApiCancelableEventParam<>(value);
            for (IDhApiEvent<?> handler : handlers.getOrDefault(event, List.of())) ((IDhApiEvent<P>) handler).fireEvent(param);
        }
    }

    /** A settable DH setting. */
    public static final class Value<T> implements IDhApiConfigValue<T> {
        private T value;

        public Value(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public boolean setValue(T value) {
            this.value = value;
            return true;
        }
    }

    /** Set up once DH has started; here at once, with DH's defaults (rendering on, 128 chunks). */
    public static final class Delayed {
        public static IDhApiConfig configs = defaults();

        private Delayed() {
        }

        private static IDhApiConfig defaults() {
            Value<Boolean> enabled = new Value<>(true);
            Value<Integer> distance = new Value<>(128);
            IDhApiGraphicsConfig graphics = new IDhApiGraphicsConfig() {
                public IDhApiConfigValue<Boolean> renderingEnabled() {
                    return enabled;
                }

                public IDhApiConfigValue<Integer> chunkRenderDistance() {
                    return distance;
                }
            };
            return () -> graphics;
        }
    }
}
