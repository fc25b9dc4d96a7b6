// Stand-in for Minecraft's NarratableEntry: marks a widget as narratable (narration is not modelled).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
