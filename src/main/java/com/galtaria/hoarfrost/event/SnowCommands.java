/*
 * Registers the `/hoarfrost` command tree when commands are registered, and runs each action
 * against the dimension of whoever issued it. Every action first goes through weatherLevel, which
 * rejects dimensions without weather. Setting a kind or clearing writes the vanilla rain
 * parameters and the forced state in SnowData, then calls SnowEvents.syncLevel so clients learn of
 * the change at once instead of waiting for the tick cycle. Status reads the current kind, steps
 * the shared wind through SnowEvents.wind, and packs the wind, the remaining forced time, the
 * season and the local climate into one message.
 */
package com.galtaria.hoarfrost.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.galtaria.hoarfrost.compat.Climate;
import com.galtaria.hoarfrost.weather.SnowConditions;
import com.galtaria.hoarfrost.weather.SnowData;
import com.galtaria.hoarfrost.weather.SnowKind;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /hoarfrost weather <kind> [seconds]} — forces snow of the chosen type
 * for a while (10 minutes by default); {@code clear} ends it, {@code status}
 * reports the current state. Op level 2.
 */
@EventBusSubscriber(modid = "hoarfrost")
public final class SnowCommands {
    private static final int DEFAULT_SECONDS = 600;
    /**
     * Labels for eight 45° sectors of atan2(z, x), where index 0 is +X (east) and index 2 is +Z,
     * which points south in the world.
     */
    private static final String[] COMPASS = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};

    /**
     * Thrown by setKind when the typed word matches no SnowKind id; the message shows the raw
     * word.
     */
    private static final DynamicCommandExceptionType UNKNOWN_KIND =
            new DynamicCommandExceptionType(id -> Component.translatableWithFallback(
                    "commands.hoarfrost.unknown_kind", "Unknown kind of snow: %s", id));

    private static final SimpleCommandExceptionType NO_WEATHER =
            new SimpleCommandExceptionType(Component.translatableWithFallback(
                    "commands.hoarfrost.no_weather", "This dimension has no weather"));

    private SnowCommands() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Brigadier prefers a matching literal over an argument on the same node, so "clear" reaches
     * clear and is not read as a kind id. The parser enforces the 10 to 86400 range on seconds
     * before setKind runs.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("hoarfrost")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("weather")
                        .then(Commands.literal("clear")
                                .executes(SnowCommands::clear))
                        .then(Commands.argument("kind", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        Arrays.stream(SnowKind.values()).map(SnowKind::id), builder))
                                .executes(context -> setKind(context, DEFAULT_SECONDS))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(10, 86400))
                                        .executes(context -> setKind(context,
                                                IntegerArgumentType.getInteger(context, "seconds"))))))
                .then(Commands.literal("status")
                        .executes(SnowCommands::status)));
    }

    /**
     * Uses the level of the command source, not of a target player.
     */
    private static ServerLevel weatherLevel(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerLevel level = context.getSource().getLevel();
        if (!SnowData.hasWeather(level)) {
            throw NO_WEATHER.create();
        }
        return level;
    }

    private static Component kindName(SnowKind kind) {
        return kind == null
                ? Component.translatableWithFallback("hoarfrost.snow_kind.none", "none")
                : Component.translatableWithFallback(kind.translationKey(), kind.id());
    }

    /**
     * The kind is looked up before the dimension is checked, so an unknown kind is reported even
     * in a dimension without weather.
     */
    private static int setKind(CommandContext<CommandSourceStack> context, int seconds)
            throws CommandSyntaxException {
        String id = StringArgumentType.getString(context, "kind");
        SnowKind kind = SnowKind.byId(id);
        if (kind == null) {
            throw UNKNOWN_KIND.create(id);
        }
        ServerLevel level = weatherLevel(context);
        // At 20 ticks per second, 600 s gives 12000 ticks; the largest allowed value, 86400 s,
        // gives 1,728,000 ticks, which still fits an int.
        int ticks = seconds * 20;
        // Rain without thunder for the forced duration, as /weather rain does.
        level.setWeatherParameters(0, ticks, true, false);
        // The expiry is stored as an absolute game time, so status finds the time left by
        // subtracting the current game time.
        SnowData.get(level).force(kind, level.getGameTime() + ticks);
        // This must run after force so that currentKind already returns the new forced kind when
        // the state is sent.
        SnowEvents.syncLevel(level);

        // Only the message depends on this; the forced state is set in either case.
        boolean snowsHere = Climate.snowsAt(level,
                BlockPos.containing(context.getSource().getPosition()));
        context.getSource().sendSuccess(() -> Component.translatableWithFallback(
                snowsHere ? "commands.hoarfrost.weather.set" : "commands.hoarfrost.weather.set_warm",
                snowsHere ? "Weather set to %s for %s seconds"
                        : "Weather set to %s for %s seconds (it rains here: snow falls in cold land)",
                kindName(kind), seconds), true);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerLevel level = weatherLevel(context);
        level.setWeatherParameters(12000, 0, false, false);
        // An expiry of 0 already lies in the past, so status shows no forced time afterwards.
        SnowData.get(level).force(null, 0);
        SnowEvents.syncLevel(level);
        context.getSource().sendSuccess(() -> Component.translatableWithFallback(
                "commands.hoarfrost.weather.clear", "Weather cleared"), true);
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerLevel level = weatherLevel(context);
        SnowData data = SnowData.get(level);
        SnowKind kind = data.currentKind(level);
        // Each call also moves the shared wind one step and blends it towards the kind, so running
        // status nudges the wind too.
        SnowConditions wind = SnowEvents.wind(level, kind);

        // atan2 returns radians in (-π, π]. Dividing by π/4 and rounding picks the nearest sector,
        // and floorMod folds negative results into 0 to 7. For example, dirX 0 and dirZ -1 give
        // -π/2, which becomes -2 and then 6, so the label is "N".
        float angle = (float) Math.atan2(wind.windDirZ, wind.windDirX);
        int sector = Math.floorMod(Math.round(angle / (float) (Math.PI / 4)), 8);
        // windSpeed is in blocks per tick; multiplying by 20 gives blocks per second, shown as
        // m/s.
        String speed = String.format(Locale.ROOT, "%.1f", wind.windSpeed * 20f);

        // Clamped at zero once the expiry has passed. Integer division below truncates, so 119
        // ticks left shows as 5 s.
        long forcedTicks = data.forcedKind() != null
                ? Math.max(0, data.forcedUntil() - level.getGameTime()) : 0;
        Component forced = forcedTicks > 0
                ? Component.translatableWithFallback("commands.hoarfrost.status.forced",
                        " (forced, %s s left)", forcedTicks / 20)
                : Component.empty();

        String season = Climate.seasonName(level);
        // A null season leaves this part out of the message.
        Component seasonPart = season != null
                ? Component.translatableWithFallback("commands.hoarfrost.status.season",
                ", season: %s", season)
                : Component.empty();

        boolean snowsHere = Climate.snowsAt(level,
                BlockPos.containing(context.getSource().getPosition()));
        Component here = Component.translatableWithFallback(
                snowsHere ? "commands.hoarfrost.status.cold" : "commands.hoarfrost.status.warm",
                snowsHere ? "snow falls here" : "too warm here for snow");

        // Passing false means the status reply is not broadcast to other operators.
        context.getSource().sendSuccess(() -> Component.translatableWithFallback(
                "commands.hoarfrost.status", "Snow: %s%s, wind %s m/s towards %s%s; %s",
                kindName(kind), forced, speed, COMPASS[sector], seasonPart, here), false);
        return 1;
    }
}
