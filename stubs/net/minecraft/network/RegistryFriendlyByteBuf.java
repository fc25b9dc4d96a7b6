// Stand-in for Minecraft's RegistryFriendlyByteBuf: the FriendlyByteBuf that payload codecs read and write.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        // registryAccess is ignored; the game keeps it.
        super(source);
    }
}
