// Stand-in for Minecraft's FloatTag: an immutable NBT float.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public String toString() {
        return data + "f";
    }
}
