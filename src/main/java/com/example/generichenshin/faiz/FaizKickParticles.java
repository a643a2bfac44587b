package com.example.generichenshin.faiz;

import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.faiz.combat.FaizCombatParticles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * 555 命中符号：在目标胸前朝向攻击者的一面画出 Φ（设置里写作 ∅）。
 *
 * <p>粒子数与半径取自 faizSymbolParticleCount / faizSymbolRadius；颜色与大小由客户端
 * FaizPhiParticle 按 faizSymbolColor* / faizSymbolParticleSize 决定。</p>
 */
public final class FaizKickParticles {
    private FaizKickParticles() {}

    /** dir is the attacker's look; only its horizontal part orients the symbol. */
    public static void spawnHitSymbol(ServerLevel level, LivingEntity target, Vec3 dir) {
        int count = Math.max(1, HenshinConfig.getFaizSymbolParticleCount());
        double r = HenshinConfig.getFaizSymbolRadius();
        Vec3 fwd = new Vec3(dir.x, 0, dir.z).normalize();
        if (fwd == Vec3.ZERO) fwd = new Vec3(0, 0, 1);
        Vec3 across = new Vec3(-fwd.z, 0, fwd.x);
        // Just in front of the target's surface on the attacker's side, at half height.
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0)
                .subtract(fwd.scale(target.getBbWidth() * 0.5 + 0.1));
        // Three quarters of the particles draw the ring, the rest the vertical stroke that runs
        // 1.4 radii above and below the centre.
        int ring = count * 3 / 4;
        for (int i = 0; i < count; i++) {
            Vec3 p;
            if (i < ring) {
                double a = Math.PI * 2 * i / ring;
                p = c.add(across.scale(Math.cos(a) * r)).add(0, Math.sin(a) * r, 0);
            } else {
                int n = count - ring;
                p = c.add(0, r * 1.4 * (n == 1 ? 0 : 2.0 * (i - ring) / (n - 1) - 1), 0);
            }
            level.sendParticles(FaizCombatParticles.FAIZ_PHI.get(), p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }
}
