// Stand-in for Minecraft: packed light values (block light in the low bits, sky light from bit 16, steps of 16).
package net.minecraft.client.renderer;

public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    private LightTexture() { }
}
