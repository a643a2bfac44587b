// Stand-in for Minecraft: the camera, placed at the camera entity's eyes and turned with its view.
package net.minecraft.client;

import com.mojang.math.Axis;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera; the rotation turns a quad facing +Z to face the viewer (yaw, then pitch). */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        rotation.set(Axis.YP.rotationDegrees(-yRot)).mul(Axis.XP.rotationDegrees(xRot));
    }

    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }
}
