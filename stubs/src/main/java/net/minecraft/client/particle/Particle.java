// Stand-in for Minecraft: one client particle. It holds position, velocity, age and look; tick() ages it, pulls it
// down by its gravity, moves it (landing on the floor when it has physics) and slows it by its friction.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        // an unset lifetime lasts 4 to 40 ticks
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    protected Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        setParticleSpeed(xSpeed, ySpeed, zSpeed);
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd -= 0.04 * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
        if (this.onGround) {
            this.xd *= 0.7F;
            this.zd *= 0.7F;
        }
    }

    /** Moves by the offset; with physics on, the flat floor stops a fall. */
    public void move(double dx, double dy, double dz) {
        onGround = false;
        if (hasPhysics && level != null && dy < 0 && y + dy < level.floorHeight()) {
            dy = Math.min(0, level.floorHeight() - y);
            onGround = true;
        }
        setPos(x + dx, y + dy, z + dz);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    protected void setAlpha(float alpha) { this.alpha = alpha; }

    public Particle scale(float scale) { return this; }

    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public int getLifetime() { return lifetime; }
    public int getAge() { return age; }
    public Vec3 getPos() { return new Vec3(x, y, z); }
    /** Red, green, blue and alpha, 0 to 1. */
    public float[] getColor() { return new float[] {rCol, gCol, bCol, alpha}; }

    public void remove() { this.removed = true; }
    public boolean isAlive() { return !removed; }

    /** Packed light at the particle: full sky light above the floor, none inside it. */
    protected int getLightColor(float partialTick) {
        return level != null && y < level.floorHeight() ? 0 : LightTexture.pack(0, 15);
    }

    public abstract ParticleRenderType getRenderType();
}
