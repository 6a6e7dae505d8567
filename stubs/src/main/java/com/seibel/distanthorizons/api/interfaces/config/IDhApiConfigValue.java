// Stand-in for Distant Horizons' IDhApiConfigValue: one readable/settable DH setting.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    T getValue();

    boolean setValue(T value);
}
