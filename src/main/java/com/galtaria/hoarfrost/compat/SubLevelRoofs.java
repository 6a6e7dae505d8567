package com.galtaria.hoarfrost.compat;

import com.galtaria.hoarfrost.Hoarfrost;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Which sublevels are near, and where their roofs are, from Sable when it is present.
 *
 * <p>Their surfaces are not in the world's chunks, so a reader of the world cannot answer for them. The roofs
 * around a column are surveyed at most once per tick and kept by column.
 *
 * <p>Disabled for good, with one warning, when the installed Sable is not supported.
 */
public final class SubLevelRoofs {

	public static final String SABLE = "sable";

	/**
	 * Boxed, so null means not yet asked. After that the answer is kept for good.
	 */
	private static Boolean loaded;
	/**
	 * Static, so one failure turns the integration off for every instance.
	 */
	private static volatile boolean broken;

	/** The surface at one column: the world height of its top, and the block state it belongs to. */
	public record Roof(float top, BlockState state) {

		/** The top rounded up to a block height, with a small tolerance for a top that sits on a block boundary. */
		public int height() {
			// A float top of 64.00001 gives 64 rather than 65.
			return Mth.ceil(top - 0.0001f);
		}
	}

	/** The only part of the answer Sable needs, so it is the only part of Sable here. */
	interface Survey {

		void survey(Level level, int minX, int minZ, int maxX, int maxZ, Long2ObjectMap<Roof> out);

		boolean solid(Level level, double x, double y, double z);
	}

	private final Long2ObjectOpenHashMap<Roof> roofs = new Long2ObjectOpenHashMap<>();
	@Nullable
	private Survey survey;
	private int lastTick = Integer.MIN_VALUE;

	public static boolean loaded() {
		if (loaded == null) {
			ModList mods = ModList.get();
			loaded = mods != null && mods.isLoaded(SABLE);
		}
		return loaded;
	}

	/** Surveys the sublevel roofs within a radius of a column, once per tick. */
	public void update(Level level, double x, double z, int radius, int tick) {
		// A second call in the same tick keeps the roofs from the first one.
		if (tick == lastTick) {
			return;
		}
		lastTick = tick;
		// Cleared before the checks, so a missing or broken Sable leaves no stale roofs.
		roofs.clear();
		if (broken || !loaded()) {
			return;
		}
		try {
			if (survey == null) {
				survey = SableRoofs.create();
			}
			int cx = Mth.floor(x);
			int cz = Mth.floor(z);
			// A square of 2 * radius + 1 columns on each side, centred on the floored position,
			// with inclusive bounds.
			survey.survey(level, cx - radius, cz - radius, cx + radius, cz + radius, roofs);
		} catch (Throwable e) {
			disable(e);
		}
	}

	/** The sublevel roof over a column from the last survey, or null when there is none. */
	@Nullable
	public Roof at(int x, int z) {
		// Uses the same packing as the footprint keys in SableRoofs, and the two must stay in
		// step.
		return roofs.isEmpty() ? null : roofs.get(((long) x << 32) | (z & 0xFFFFFFFFL));
	}

	/**
	 * Whether a sublevel block that blocks motion is at a point, which is finer than the per-column answer of
	 * {@link #at}.
	 */
	public boolean solid(Level level, double x, double y, double z) {
		// With no roofs from the last survey there are no sublevels near, so the point check is
		// skipped.
		if (roofs.isEmpty() || survey == null) {
			return false;
		}
		try {
			return survey.solid(level, x, y, z);
		} catch (Throwable e) {
			disable(e);
			return false;
		}
	}

	private void disable(Throwable e) {
		roofs.clear();
		if (!broken) {
			broken = true;
			Hoarfrost.LOGGER.warn("Sable integration turned off: this version of Sable is not supported", e);
		}
	}
}
