// Stand-in for the host class net.minecraftforge.network.simple.SimpleChannel, not the real one. The
// stand-in joins one client to its integrated server in one JVM: a message is encoded into a
// FriendlyByteBuf, decoded again on the receiving side and handed to its handler with a context whose
// work queue is that side's main thread. Messages to a player whose client is not this one are decoded
// and kept in that player's received list.
package net.minecraftforge.network.simple;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class SimpleChannel {
    private final Identifier name;
    private final int protocolVersion;
    private final Map<Class<?>, Message<?>> messages = new LinkedHashMap<>();

    public SimpleChannel(Identifier name, int protocolVersion) {
        this.name = name;
        this.protocolVersion = protocolVersion;
    }

    public Identifier name() {
        return name;
    }

    /** A message that may travel both ways. */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type) {
        return new MessageBuilder<>(type, null);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, NetworkDirection direction) {
        return new MessageBuilder<>(type, direction);
    }

    public void send(Object message, PacketDistributor.PacketTarget target) {
        Message<?> registered = messages.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        if (target.toServer()) {
            if (registered.direction == NetworkDirection.PLAY_TO_CLIENT) throw new IllegalStateException(message.getClass().getSimpleName() + " is not a serverbound message");
            Minecraft client = Minecraft.getInstance();
            MinecraftServer server = client == null ? null : client.getSingleplayerServer();
            // Without an integrated server the message is dropped silently, whereas Forge sends it
            // to whichever server the client is connected to.
            if (server == null || client.player == null) return;
            ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
            if (sender == null) return;
            // The receiving handler runs right away on the calling thread, before send returns; in
            // Forge it runs later on the receiving side's network thread.
            registered.deliver(message, new CustomPayloadEvent.Context(sender, server::execute));
            return;
        }
        if (registered.direction == NetworkDirection.PLAY_TO_SERVER) throw new IllegalStateException(message.getClass().getSimpleName() + " is not a clientbound message");
        for (ServerPlayer player : target.players()) {
            Minecraft client = Minecraft.getInstance();
            if (client != null && client.player != null && client.player.getUUID().equals(player.getUUID())
                    && client.getSingleplayerServer() == ServerLifecycleHooks.getCurrentServer()) {
                // Here too the client's handler runs inside send on the calling thread, unlike
                // Forge, which runs it later on the client's network thread.
                player.receivedPackets().add(registered.deliver(message, new CustomPayloadEvent.Context(null, client::execute)));
            } else {
                player.receivedPackets().add(registered.copy(message));
            }
        }
    }

    private final class Message<M> {
        final Class<M> type;
        final NetworkDirection direction;
        final BiConsumer<M, FriendlyByteBuf> encoder;
        final Function<FriendlyByteBuf, M> decoder;
        final BiConsumer<M, CustomPayloadEvent.Context> handler;

        Message(Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, CustomPayloadEvent.Context> handler) {
            this.type = type;
            this.direction = direction;
            this.encoder = encoder;
            this.decoder = decoder;
            this.handler = handler;
        }

        M copy(Object message) {
            FriendlyByteBuf buf = new FriendlyByteBuf();
            encoder.accept(type.cast(message), buf);
            M decoded = decoder.apply(buf);
            if (buf.readableBytes() != 0) throw new IllegalStateException(type.getSimpleName() + " left " + buf.readableBytes() + " bytes unread");
            return decoded;
        }

        M deliver(Object message, CustomPayloadEvent.Context context) {
            M decoded = copy(message);
            handler.accept(decoded, context);
            return decoded;
        }
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, CustomPayloadEvent.Context> handler;

        MessageBuilder(Class<M> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, CustomPayloadEvent.Context> handler) {
            this.handler = handler;
            return this;
        }

        public void add() {
            if (messages.containsKey(type)) throw new IllegalStateException("Message registered twice: " + type.getName());
            messages.put(type, new Message<>(type, direction, encoder, decoder, handler));
        }
    }
}
