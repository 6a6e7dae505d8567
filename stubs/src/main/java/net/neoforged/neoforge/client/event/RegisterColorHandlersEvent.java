// Stand-in for NeoForge's RegisterColorHandlersEvent (mod bus): block tint handlers and colour resolvers.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.world.level.ColorResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public Block(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        public void register(BlockColor blockColor, net.minecraft.world.level.block.Block... blocks) {
            blockColors.register(blockColor, blocks);
        }
    }

    /** Registered resolvers are added to the given list. */
    public static class ColorResolvers extends RegisterColorHandlersEvent {
        private final List<ColorResolver> resolvers;

        public ColorResolvers(List<ColorResolver> resolvers) {
            this.resolvers = resolvers;
        }

        public void register(ColorResolver resolver) {
            resolvers.add(resolver);
        }
    }
}
