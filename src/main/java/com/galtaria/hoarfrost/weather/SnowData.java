/*
 * Keeps per-level snow weather state as saved data: an optional forced snow kind with an end time
 * in game ticks. currentKind reports no snow unless it is raining, uses the forced kind while the
 * game time is before forcedUntil, and otherwise asks SnowSchedule for a natural kind. tick clears
 * an override once it has expired or the rain has stopped.
 */
package com.galtaria.hoarfrost.weather;

import com.galtaria.hoarfrost.Config;
import com.galtaria.hoarfrost.compat.Climate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SnowData extends SavedData {
    private static final String NAME = "hoarfrost_snow";
    private static final Factory<SnowData> FACTORY = new Factory<>(SnowData::new, SnowData::load);

    /**
     * Ordinal of the forced kind, or -1 for none; it is kept as an ordinal in memory but written
     * to disk by id.
     */
    private int forcedKind = -1;
    private long forcedUntil;

    public static SnowData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public static boolean hasWeather(ServerLevel level) {
        return level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
    }

    /**
     * An id that matches no kind loads as no override, while forcedUntil is read as it is.
     */
    private static SnowData load(CompoundTag tag, HolderLookup.Provider registries) {
        SnowData data = new SnowData();
        SnowKind kind = SnowKind.byId(tag.getString("forced"));
        data.forcedKind = kind == null ? -1 : kind.ordinal();
        data.forcedUntil = tag.getLong("forcedUntil");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        SnowKind kind = SnowKind.byOrdinal(forcedKind);
        tag.putString("forced", kind == null ? "" : kind.id());
        tag.putLong("forcedUntil", forcedUntil);
        return tag;
    }

    public SnowKind currentKind(ServerLevel level) {
        if (!level.getLevelData().isRaining()) {
            return null;
        }
        SnowKind forced = forcedKind();
        // Once forcedUntil is reached, this falls back to the natural schedule even before tick
        // clears the field.
        if (forced != null && level.getGameTime() < forcedUntil) {
            return forced;
        }
        return SnowSchedule.naturalKind(level.getGameTime(), level.getLevelData().isThundering(), Config.thunderBlizzard(), SnowSchedule.seasonWeights(Config.kindWeights(), Climate.winter(level)));
    }

    public SnowKind forcedKind() {
        return SnowKind.byOrdinal(forcedKind);
    }

    public long forcedUntil() {
        return forcedUntil;
    }

    /**
     * A null kind clears the override; setDirty marks the data so the change is written on the
     * next save.
     */
    public void force(SnowKind kind, long until) {
        forcedKind = kind == null ? -1 : kind.ordinal();
        forcedUntil = until;
        setDirty();
    }

    /**
     * Dropping the override when its time is up or the rain stops means the next rain starts from
     * the natural schedule.
     */
    public void tick(ServerLevel level) {
        if (forcedKind >= 0 && (level.getGameTime() >= forcedUntil || !level.getLevelData().isRaining())) {
            forcedKind = -1;
            setDirty();
        }
    }
}
