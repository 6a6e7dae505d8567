// Stand-in for Minecraft's ChannelAccess (net.minecraft.client.sounds): channel handles; tasks run on the calling thread (no separate sound thread).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.jetbrains.annotations.Nullable;

public class ChannelAccess {
    private final Library library;
    private final Set<ChannelHandle> channels = new HashSet<>();

    public ChannelAccess(Library library) {
        this.library = library;
    }

    /**
     * Returns the handle at once, or null when the library has no free channel. The game's version
     * takes a pool and returns a future completed on the sound thread.
     */
    @Nullable
    public ChannelHandle createHandle(boolean stream) {
        Channel channel = library.acquireChannel(stream);
        if (channel == null) return null;
        ChannelHandle handle = new ChannelHandle(channel, stream);
        channels.add(handle);
        return handle;
    }

    public void clear() {
        List.copyOf(channels).forEach(ChannelHandle::release);
    }

    public class ChannelHandle {
        @Nullable
        Channel channel;
        private final boolean stream;

        ChannelHandle(Channel channel, boolean stream) {
            this.channel = channel;
            this.stream = stream;
        }

        public boolean isStopped() {
            return channel == null || channel.stopped();
        }

        public void execute(Consumer<Channel> task) {
            if (channel != null) task.accept(channel);
        }

        public void release() {
            if (channel != null) {
                library.releaseChannel(channel, stream);
                channel = null;
                channels.remove(this);
            }
        }
    }
}
