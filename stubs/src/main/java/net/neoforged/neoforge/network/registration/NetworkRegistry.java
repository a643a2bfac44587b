// Stand-in for NeoForge: the registered payloads, and their delivery: each payload is written with its codec,
// read back, and handed to the handler of the receiving side.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Flow { TO_CLIENT, TO_SERVER, BOTH }

    record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec, IPayloadHandler<? extends CustomPacketPayload> handler, Flow flow) {
    }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new ConcurrentHashMap<>();
    private static volatile Supplier<ServerPlayer> serverPlayerOfClient = () -> null;

    static void register(ResourceLocation id, Registration registration) {
        if (PAYLOADS.putIfAbsent(id, registration) != null) throw new IllegalStateException("Duplicate payload type " + id);
    }

    /** The launcher names the server player that this JVM's client plays as. */
    public static void setServerPlayerOfClient(Supplier<ServerPlayer> player) { serverPlayerOfClient = player; }

    public static ServerPlayer serverPlayerOfClient() { return serverPlayerOfClient.get(); }

    /** Writes the payload with its codec and reads it back, as the other side would see it. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload transmit(CustomPacketPayload payload, boolean toClient) {
        Registration r = PAYLOADS.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        if (r.flow == (toClient ? Flow.TO_SERVER : Flow.TO_CLIENT)) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the " + (toClient ? "client" : "server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(RegistryAccess.INSTANCE);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec).encode(buf, payload);
        CustomPacketPayload read = r.codec.decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        buf.release();
        return read;
    }

    /** Hands a received payload to its handler, with the receiving side's player. */
    @SuppressWarnings("unchecked")
    public static void handle(CustomPacketPayload payload, Player receiver) {
        Registration r = PAYLOADS.get(payload.type().id());
        ((IPayloadHandler<CustomPacketPayload>) r.handler).handle(payload, () -> receiver);
    }

    private NetworkRegistry() { }
}
