// Stand-in for Minecraft's Packet: marker of a game packet for listener type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
