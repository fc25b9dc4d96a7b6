// Stand-in for Minecraft's Entity: position, old position, motion applied each tick, box, rotation, UUID, name.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x;
    private double y;
    private double z;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    public float fallDistance;
    public boolean hurtMarked;
    private boolean shiftKeyDown;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void tick() {
        setOldPosAndRot();
        tickCount++;
        // Motion is added straight onto the position, with no collision; in the game the base tick
        // does not move the entity, and subclasses move it through move(), which collides with
        // blocks.
        if (!deltaMovement.equals(Vec3.ZERO)) {
            setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        }
    }

    public void setOldPosAndRot() {
        xOld = x;
        yOld = y;
        zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        return Component.translatable(type.getDescriptionId());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getY(double heightScale) {
        return y + getBbHeight() * heightScale;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            // Pitch is taken mod 360 and then clamped to -90..90, so 100 becomes 90 and 350 also
            // becomes 90; the game's setXRot stores any finite value unclamped.
            this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
        }
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        double px = lerp(partialTick, xOld, x);
        double py = lerp(partialTick, yOld, y) + getEyeHeight();
        double pz = lerp(partialTick, zOld, z);
        return new Vec3(px, py, pz);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(lerp(partialTick, xRotO, xRot), lerp(partialTick, yRotO, yRot));
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    // Ray from the eyes along the view, stopping at the first non-air block (taken as a full cube).
    public HitResult pick(double hitDistance, float partialTick, boolean hitFluids) {
        // hitFluids is ignored, and a fluid counts as a hit like any other non-air state; the game
        // clips against block outline shapes and hits fluid surfaces only when hitFluids is true.
        Vec3 from = getEyePosition(partialTick);
        Vec3 view = getViewVector(partialTick);
        Vec3 to = from.add(view.scale(hitDistance));
        Vec3 d = to.subtract(from);
        int bx = Mth.floor(from.x);
        int by = Mth.floor(from.y);
        int bz = Mth.floor(from.z);
        int sx = (int) Math.signum(d.x);
        int sy = (int) Math.signum(d.y);
        int sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? bx + 1 - from.x : from.x - bx) * tdx);
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? by + 1 - from.y : from.y - by) * tdy);
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? bz + 1 - from.z : from.z - bz) * tdz);
        // Each pass steps into the next block before testing it, so the block that holds the eyes
        // is never tested; the game's clip does test it.
        while (true) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                bx += sx;
                tx += tdx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                by += sy;
                ty += tdy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                bz += sz;
                tz += tdz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) {
                break;
            }
            BlockPos pos = new BlockPos(bx, by, bz);
            if (!level.getBlockState(pos).isAir()) {
                return new BlockHitResult(from.add(d.scale(t)), face, pos, false);
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(view.x, view.y, view.z), BlockPos.containing(to));
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Only the flag is set here; the game's discard also takes the entity out of its level.
     */
    public void discard() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id=" + id + ", " + x + ", " + y + ", " + z + "]";
    }
}
