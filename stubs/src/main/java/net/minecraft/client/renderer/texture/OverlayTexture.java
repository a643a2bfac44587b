// Stand-in for Minecraft: packed overlay values (hurt flash and white tint); NO_OVERLAY shows neither.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) { return u | v << 16; }

    private OverlayTexture() { }
}
