/*
 * Reports a player's elimination from an active online bingo match to a configured web service.
 * The method returns quietly unless the server, the player, active game data, a non-blank match
 * id, a non-blank profile name and a configured base URL are all present. It then posts a JSON
 * body built from the private request record to the "/match/eliminate" path. The request is sent
 * synchronously on the calling thread, and the response body is discarded.
 */
package com.obrolio.jamiebingo.online;

import com.google.gson.Gson;
import com.obrolio.jamiebingo.client.OnlinePlayConfig;
import com.obrolio.jamiebingo.data.BingoGameData;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class OnlineMatchServerReporter {

    private static final Gson GSON = new Gson();

    private OnlineMatchServerReporter() {
    }

    public static void reportElimination(
            MinecraftServer server,
            ServerPlayer player,
            String reasonMessage,
            String systemMessage
    ) {
        if (server == null || player == null) {
            return;
        }

        BingoGameData data = BingoGameData.get(server);
        if (data == null || !data.isActive()) {
            return;
        }

        // The stored id is trimmed, so an id made only of spaces counts as absent and nothing is
        // sent.
        String matchId = data.activeOnlineMatchId == null
                ? ""
                : data.activeOnlineMatchId.trim();

        if (matchId.isBlank()) {
            return;
        }

        String playerName = player.getGameProfile() == null
                ? ""
                : player.getGameProfile().name();

        if (playerName == null || playerName.isBlank()) {
            return;
        }

        OnlinePlayConfig.ConfigData cfg = OnlinePlayConfig.load();
        if (!cfg.hasBaseUrl()) {
            return;
        }

        try {
            // Both the connect timeout and the request timeout clamp the configured seconds to the
            // range 3 to 10: a setting of 30 becomes 10, 1 becomes 3, and 5 stays 5.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(Math.max(3, Math.min(10, cfg.timeoutSeconds))))
                    .build();

            HttpRequest.Builder req = HttpRequest.newBuilder()
                    .uri(URI.create(trimBase(cfg.baseUrl) + "/match/eliminate"))
                    .timeout(Duration.ofSeconds(Math.max(3, Math.min(10, cfg.timeoutSeconds))))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(new EliminationRequest(
                            playerName,
                            matchId,
                            reasonMessage == null ? "" : reasonMessage,
                            systemMessage == null ? "" : systemMessage
                    ))));

            // The key header is added only when a key is configured; otherwise the request goes
            // out without it.
            if (cfg.apiKey != null && !cfg.apiKey.isBlank()) {
                req.header("X-API-Key", cfg.apiKey);
            }

            // Any failure, including a timeout or a malformed URI rejected by URI.create, is
            // swallowed by the catch, so the caller never sees an error from reporting.
            client.send(req.build(), HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
        }
    }

    /**
     * Strips surrounding whitespace and every trailing slash, so appending the path leaves exactly
     * one separator: " base// " becomes "base". Null yields an empty string.
     */
    private static String trimBase(String baseUrl) {
        if (baseUrl == null) {
            return "";
        }

        String out = baseUrl.trim();

        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }

        return out;
    }

    private record EliminationRequest(
            String playerName,
            String matchId,
            String reasonMessage,
            String systemMessage
    ) {
    }
}
