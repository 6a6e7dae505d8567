// Stand-in for NeoForge's IPayloadContext: the receiving side of one payload delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player the payload was sent to (in this in-memory network: the server's player object). */
    Player player();

    /** Runs the task on the main thread; in-memory delivery already happens there, so it runs now. */
    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
