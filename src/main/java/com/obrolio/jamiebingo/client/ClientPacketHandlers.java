package com.obrolio.jamiebingo.client;

/**
 * The client side of the server-to-client packets whose handle methods call in here: each method
 * runs on the client thread and hands the packet's content to the client state or screen it is for.
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {}
}
