package com.altefen.modum.shield;

/**
 * The id is the string form that byId reads back.
 */
public enum ShieldShapeMode {
    BOX("box"),
    HULL("hull");

    private final String id;

    ShieldShapeMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ShieldShapeMode next() {
        // With two modes, repeated calls alternate BOX, HULL, BOX.
        return this == BOX ? HULL : BOX;
    }

    /**
     * An unknown or empty id falls back to BOX, so loading never yields null.
     */
    public static ShieldShapeMode byId(String id) {
        for (ShieldShapeMode mode : values()) {
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        return BOX;
    }
}
