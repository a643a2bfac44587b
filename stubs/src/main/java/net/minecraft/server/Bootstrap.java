// Stand-in for Minecraft: loads the vanilla content classes so their entries stand in the registries.
package net.minecraft.server;

public final class Bootstrap {
    private static boolean done;

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Loads only these classes; Minecraft's bootstrap also initializes and freezes the
        // built-in registries.
        for (String name : new String[] {
                "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes",
                "net.minecraft.world.entity.EntityType", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.sounds.SoundEvents", "net.minecraft.world.damagesource.DamageTypes"}) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Bootstrap() { }
}
