/*
 * Talks to a remote queue and match service over HTTP for the Minecraft client. Each public call
 * loads the online-play config, builds a fresh HttpClient, sends JSON (or a GET for the queue
 * listing) with an optional API-key header, and parses the reply with Gson into private response
 * classes. Those are then turned into the public records, with nulls made empty and most counts
 * clamped to zero or above. Network failures, bad statuses and unreadable bodies come back as
 * failure results or error snapshots rather than as failed futures. Queue refreshes, queue actions
 * and start publishing also overwrite one shared volatile cached snapshot that other code reads
 * without a request.
 */
package com.obrolio.jamiebingo.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class OnlineMatchClient {

	/**
	 * One Gson instance does all the work: it serializes the request records and parses every
	 * response class. Gson is safe to share across the async completion threads. Built with
	 * default settings, it leaves null fields out of request JSON.
	 */
	private static final Gson GSON = new GsonBuilder().create();

	/**
	 * Last known queue state. It is written from HTTP completion threads and read from the game
	 * thread, so it is volatile, and it is always replaced as a whole, never mutated. It starts as
	 * the idle snapshot with every mode counted at zero.
	 */
	private static volatile QueueSnapshot cachedSnapshot = QueueSnapshot.empty();

	private OnlineMatchClient() {
	}

	/**
	 * Returns whatever was stored last, with no request. That may be stale, or an error snapshot
	 * from a failed refresh or a missing config.
	 */
	public static QueueSnapshot cachedSnapshot() {
		return cachedSnapshot;
	}

	/**
	 * Drops only the active match from the cache and keeps counts, queue, status and message. A
	 * null cache is replaced by the empty snapshot instead.
	 */
	public static void clearCachedActiveMatch() {
		QueueSnapshot current = cachedSnapshot;
		if (current == null) {
			cachedSnapshot = QueueSnapshot.empty();
			return;
		}

		cachedSnapshot = new QueueSnapshot(
			current.counts(),
			current.activeQueue(),
			null,
			current.status(),
			current.message()
		);
	}

	/**
	 * Returns true only for the four listed states. The state is trimmed and lowercased first, so
	 * " Revealing " matches. A null match or null state gives false.
	 */
	public static boolean isPreStartMatch(ActiveMatch activeMatch) {
		if (activeMatch == null) {
			return false;
		}

		String state = activeMatch.state() == null ? "" : activeMatch.state().trim().toLowerCase();
		return state.equals("pending_ready")
			|| state.equals("revealing")
			|| state.equals("ready_to_start")
			|| state.equals("launching");
	}

	/**
	 * Runs three steps in order: it clears the cached match, refreshes from the server, then
	 * consumes the match if one still needs clearing. Clearing first means readers of
	 * cachedSnapshot see no match while the refresh is in flight.
	 */
	public static CompletableFuture<ActionResult> abandonPreStartMatchIfPresent() {
		clearCachedActiveMatch();
		return refreshQueueSnapshot().thenCompose(snapshot -> {
			// A refresh that failed tells nothing of a match, so it is no success.
			if ("error".equals(snapshot.status())) {
				return CompletableFuture.completedFuture(ActionResult.failure(snapshot.message()));
			}
			ActiveMatch activeMatch = snapshot.activeMatch();
			// A match is consumed only when it is in a pre-start state and the player is not
			// queued. For example, state "launching" with no active queue leads to /match/consume,
			// but the same state while queued gives a success with no request. A running match
			// also gives a success.
			if (!isPreStartMatch(activeMatch) || snapshot.activeQueue() != null) {
				return CompletableFuture.completedFuture(ActionResult.success("No stale match to clear"));
			}

			// The consume call's result becomes this method's result, and that call also replaces
			// the cache with the server's reply.
			return consumeMatch();
		});
	}

	/**
	 * Fetches the queue listing for this player. Every outcome is stored in cachedSnapshot before
	 * the future completes: a parsed reply, a missing-config error, a non-2xx error or a transport
	 * error. The future never completes exceptionally from the request or from parsing.
	 */
	public static CompletableFuture<QueueSnapshot> refreshQueueSnapshot() {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			QueueSnapshot snapshot = QueueSnapshot.error("Online queue is not configured");
			cachedSnapshot = snapshot;
			return CompletableFuture.completedFuture(snapshot);
		}

		// The connect timeout covers only making the connection. The request timeout set below
		// bounds the wait for the response as well.
		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		// trimBase strips one trailing slash so the path joins without a double slash. The player
		// name is form-encoded, so a space becomes '+'.
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + "/queues?playerName=" + encodeQueryValue(resolvePlayerName())))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Accept", "application/json")
			.GET();
		// apiKey is dereferenced directly here and in every other request method, so the loaded
		// config must hold a non-null key. A blank key sends no header at all.
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> {
				// Only 200–299 is treated as success. Other statuses become an error snapshot
				// naming the code, and the body is not read.
				QueueSnapshot snapshot = response.statusCode() >= 200 && response.statusCode() < 300
					? parseQueueSnapshot(response.body())
					: QueueSnapshot.error("Queue refresh failed: HTTP " + response.statusCode());
				cachedSnapshot = snapshot;
				return snapshot;
			})
			.exceptionally(error -> {
				QueueSnapshot snapshot = QueueSnapshot.error("Queue refresh failed: " + rootMessage(error));
				cachedSnapshot = snapshot;
				return snapshot;
			});
	}

	/**
	 * A null mode fails at once with no request. QueueJoinRequest gathers the player name and the
	 * stored controller and world preferences when it is constructed.
	 */
	public static CompletableFuture<ActionResult> joinQueue(OnlineQueueMode mode) {
		if (mode == null) {
			return CompletableFuture.completedFuture(ActionResult.failure("Queue mode is missing"));
		}
		return sendQueueAction("/queue/join", new QueueJoinRequest(mode));
	}

	/**
	 * This call and the three below send only the player name, to different paths. They share
	 * sendQueueAction's handling, including replacing the cache on success.
	 */
	public static CompletableFuture<ActionResult> leaveQueue() {
		return sendQueueAction("/queue/leave", new PlayerNameRequest());
	}

	public static CompletableFuture<ActionResult> readyMatch() {
		return sendQueueAction("/match/ready", new PlayerNameRequest());
	}

	public static CompletableFuture<ActionResult> leaveMatch() {
		return sendQueueAction("/match/leave", new PlayerNameRequest());
	}

	public static CompletableFuture<ActionResult> consumeMatch() {
		return sendQueueAction("/match/consume", new PlayerNameRequest());
	}

	/**
	 * Posts the local player's progress and returns the server's view of the match. Null slot and
	 * chest lists are sent as empty lists so the keys are still present in the JSON. A null mine
	 * or power-slot snapshot is simply left out. Unlike the queue calls, the result is not cached;
	 * callers check status() for "error".
	 */
	public static CompletableFuture<RuntimeSnapshot> syncMatchState(String matchId, int score, int completedLines, int preferredColorId, List<String> completedSlotIds, List<String> teamChestSlots, MineSnapshot mineSnapshot, PowerSlotSnapshot powerSlotSnapshot, boolean spawnPublished, int spawnX, int spawnY, int spawnZ, long chatCursor) {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			return CompletableFuture.completedFuture(RuntimeSnapshot.error("Online queue is not configured"));
		}

		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + "/match/sync"))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(new RuntimeSyncRequest(resolvePlayerName(), matchId, score, completedLines, preferredColorId, completedSlotIds == null ? List.of() : completedSlotIds, teamChestSlots == null ? List.of() : teamChestSlots, mineSnapshot, powerSlotSnapshot, spawnPublished, spawnX, spawnY, spawnZ, chatCursor))));
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		// The parsed runtime snapshot is returned on 2xx. Any other status, or a transport
		// failure, becomes RuntimeSnapshot.error, which callers can tell apart by its "error"
		// status.
		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300
				? parseRuntimeSnapshot(response.body())
				: RuntimeSnapshot.error("Runtime sync failed: HTTP " + response.statusCode()))
			.exceptionally(error -> RuntimeSnapshot.error("Runtime sync failed: " + rootMessage(error)));
	}

	/**
	 * The reply body is ignored; success depends only on the HTTP status code.
	 */
	public static CompletableFuture<ActionResult> sendMatchChat(String matchId, String channel, String message) {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			return CompletableFuture.completedFuture(ActionResult.failure("Online queue is not configured"));
		}

		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + "/match/chat"))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(new RuntimeChatRequest(resolvePlayerName(), matchId, channel, message))));
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300
				? ActionResult.success("Chat sent")
				: ActionResult.failure("Chat send failed: HTTP " + response.statusCode()))
			.exceptionally(error -> ActionResult.failure("Chat send failed: " + rootMessage(error)));
	}

	/**
	 * This call and the two below send the same player-name-and-match-id body to different paths
	 * through sendMatchAction.
	 */
	public static CompletableFuture<ActionResult> voteDraw(String matchId) {
		return sendMatchAction("/match/vote-draw", new MatchActionRequest(resolvePlayerName(), matchId));
	}

	public static CompletableFuture<ActionResult> voteSkipDelay(String matchId) {
		return sendMatchAction("/match/vote-skip-delay", new MatchActionRequest(resolvePlayerName(), matchId));
	}

	public static CompletableFuture<ActionResult> forfeit(String matchId) {
		return sendMatchAction("/match/forfeit", new MatchActionRequest(resolvePlayerName(), matchId));
	}

	/**
	 * Publishes the three seeds for a match. On 2xx the reply is parsed as a queue snapshot and
	 * cached. On failure the message carries up to 180 characters of the response body.
	 */
	public static CompletableFuture<ActionResult> publishMatchStart(String matchId, String settingsSeed, String worldSeed, String cardSeed) {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			return CompletableFuture.completedFuture(ActionResult.failure("Online queue is not configured"));
		}

		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + "/match/publish-start"))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(new RuntimeStartPublishRequest(resolvePlayerName(), matchId, settingsSeed, worldSeed, cardSeed))));
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> {
				if (response.statusCode() < 200 || response.statusCode() >= 300) {
					return ActionResult.failure("Start publish failed: HTTP " + response.statusCode() + formatErrorSuffix(response.body()));
				}

				// The parsed body replaces the cache even if parsing produced an error snapshot;
				// the returned result depends only on the HTTP status.
				QueueSnapshot snapshot = parseQueueSnapshot(response.body());
				cachedSnapshot = snapshot;
				return ActionResult.success("Start payload published");
			})
			.exceptionally(error -> ActionResult.failure("Start publish failed: " + rootMessage(error)));
	}

	/**
	 * The draft and reroll publish calls, and the pick call, go through sendMatchAction, so
	 * success gives the fixed message "OK" and the reply body is discarded.
	 */
	public static CompletableFuture<ActionResult> publishDraftState(String matchId, DraftState draftState) {
		return sendMatchAction("/match/draft/publish", new DraftPublishRequest(resolvePlayerName(), matchId, draftState));
	}

	public static CompletableFuture<ActionResult> submitDraftPick(String matchId, int choiceIndex, int x, int y) {
		return sendMatchAction("/match/draft/pick", new DraftPickRequest(resolvePlayerName(), matchId, choiceIndex, x, y));
	}

	public static CompletableFuture<ActionResult> publishRerollState(String matchId, RerollState rerollState) {
		return sendMatchAction("/match/reroll/publish", new RerollPublishRequest(resolvePlayerName(), matchId, rerollState));
	}

	/**
	 * Shared POST path for the queue and match lifecycle calls. A 2xx body is parsed and cached. A
	 * non-2xx status fails without reading the body, and the cache is left as it was.
	 */
	private static CompletableFuture<ActionResult> sendQueueAction(String path, Object payload) {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			return CompletableFuture.completedFuture(ActionResult.failure("Online queue is not configured"));
		}

		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + path))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)));
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> {
				if (response.statusCode() < 200 || response.statusCode() >= 300) {
					return ActionResult.failure("Queue update failed: HTTP " + response.statusCode());
				}

				QueueSnapshot snapshot = parseQueueSnapshot(response.body());
				cachedSnapshot = snapshot;
				// snapshot.message() is never null here, because both the parse path and the error
				// path fill it with text or "". A blank server message falls back to the fixed
				// text.
				String message = snapshot.message().isBlank() ? "Queue updated" : snapshot.message();
				return ActionResult.success(message);
			})
			.exceptionally(error -> ActionResult.failure("Queue update failed: " + rootMessage(error)));
	}

	/**
	 * Same request shape as sendQueueAction, but nothing is cached. A non-2xx failure appends a
	 * shortened copy of the body so the server's reason reaches the player.
	 */
	private static CompletableFuture<ActionResult> sendMatchAction(String path, Object payload) {
		OnlinePlayConfig.ConfigData config = OnlinePlayConfig.load();
		if (!config.hasBaseUrl()) {
			return CompletableFuture.completedFuture(ActionResult.failure("Online queue is not configured"));
		}

		HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(config.timeoutSeconds))
			.build();
		HttpRequest.Builder builder = HttpRequest.newBuilder()
			.uri(URI.create(trimBase(config.baseUrl) + path))
			.timeout(Duration.ofSeconds(config.timeoutSeconds))
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)));
		if (!config.apiKey.isBlank()) {
			builder.header("X-API-Key", config.apiKey);
		}

		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300
				? ActionResult.success("OK")
				: ActionResult.failure("Match action failed: HTTP " + response.statusCode() + formatErrorSuffix(response.body())))
			.exceptionally(error -> ActionResult.failure("Match action failed: " + rootMessage(error)));
	}

	/**
	 * Converts a queue JSON body into a QueueSnapshot and never throws. Gson returns null for an
	 * empty body, which gets its own error message. Any syntax or type error falls through to the
	 * catch-all below.
	 */
	private static QueueSnapshot parseQueueSnapshot(String body) {
		try {
			QueueResponse response = GSON.fromJson(body, QueueResponse.class);
			if (response == null) {
				return QueueSnapshot.error("Queue response was empty");
			}

			// Every mode is pre-filled with zero, so the snapshot has an entry for each mode even
			// when the server omits some.
			Map<OnlineQueueMode, Integer> counts = new EnumMap<>(OnlineQueueMode.class);
			for (OnlineQueueMode mode : OnlineQueueMode.values()) {
				counts.put(mode, 0);
			}

			if (response.counts != null) {
				for (Map.Entry<String, Number> entry : response.counts.entrySet()) {
					try {
						// valueOf needs the exact enum constant name, so a key that names no mode
						// is skipped silently. Values are truncated by intValue and clamped, so
						// 2.7 becomes 2 and -1 becomes 0.
						OnlineQueueMode mode = OnlineQueueMode.valueOf(entry.getKey());
						counts.put(mode, Math.max(0, entry.getValue() == null ? 0 : entry.getValue().intValue()));
					} catch (IllegalArgumentException ignored) {
					}
				}
			}

			// An unknown or blank queue name leaves activeMode null, the same as not being queued.
			OnlineQueueMode activeMode = null;
			if (response.activeQueue != null && !response.activeQueue.isBlank()) {
				try {
					activeMode = OnlineQueueMode.valueOf(response.activeQueue);
				} catch (IllegalArgumentException ignored) {
				}
			}

			ActiveMatch activeMatch = null;
			// A match is built only when it has a queue mode. If that mode names no enum constant,
			// valueOf throws and the match is dropped, while counts and queue still come through.
			if (response.activeMatch != null && response.activeMatch.queueMode != null && !response.activeMatch.queueMode.isBlank()) {
				try {
					// An explicit settingsLines list is preferred; otherwise the lines are read
					// from the definition JSON. List.copyOf rejects null elements, and that
					// NullPointerException is not caught by the inner catch. So a null entry here
					// or in the player lists makes the whole response invalid.
					List<String> settingsLines = response.activeMatch.settingsLines == null
						? parseSettingsLinesFromDefinition(response.activeMatch.definitionJson)
						: List.copyOf(response.activeMatch.settingsLines);

					activeMatch = new ActiveMatch(
						safe(response.activeMatch.matchId),
						OnlineQueueMode.valueOf(response.activeMatch.queueMode),
						safe(response.activeMatch.state),
						Math.max(0, response.activeMatch.targetPlayerCount),
						Math.max(0, response.activeMatch.createdAtEpochSeconds),
						Math.max(0, response.activeMatch.startAfterEpochSeconds),
						safe(response.activeMatch.definitionJson),
						settingsLines,
						response.activeMatch.startPayload == null ? null : new MatchStartPayload(
							safe(response.activeMatch.startPayload.settingsSeed),
							safe(response.activeMatch.startPayload.worldSeed),
							safe(response.activeMatch.startPayload.cardSeed),
							safe(response.activeMatch.startPayload.publishedByPlayerName),
							Math.max(0, response.activeMatch.startPayload.publishedAtEpochSeconds)
						),
						response.activeMatch.playerNames == null ? List.of() : List.copyOf(response.activeMatch.playerNames),
						response.activeMatch.readyPlayerNames == null ? List.of() : List.copyOf(response.activeMatch.readyPlayerNames)
					);
				} catch (IllegalArgumentException ignored) {
				}
			}

			return new QueueSnapshot(counts, activeMode, activeMatch, safe(response.status), safe(response.message));
		} catch (Throwable ignored) {
			return QueueSnapshot.error("Queue response was invalid");
		}
	}

	/**
	 * Converts a runtime JSON body into a RuntimeSnapshot and never throws. Counters and
	 * coordinates inside draft and reroll data are clamped to zero or above. Team indices, color
	 * ids, spawn coordinates and remaining seconds pass through unchanged, so negative values
	 * survive.
	 */
	private static RuntimeSnapshot parseRuntimeSnapshot(String body) {
		try {
			RuntimeResponse response = GSON.fromJson(body, RuntimeResponse.class);
			if (response == null) {
				return RuntimeSnapshot.error("Runtime response was empty");
			}

			List<RuntimePlayerState> players = new ArrayList<>();
			if (response.players != null) {
				// A null element in the players array throws on field access, which makes the
				// whole response invalid.
				for (RuntimePlayerResponse player : response.players) {
					players.add(new RuntimePlayerState(
						safe(player.playerName),
						player.teamIndex,
						player.ready,
						Math.max(0, player.score),
						Math.max(0, player.completedLines),
						player.preferredColorId,
						player.completedSlotIds == null ? List.of() : List.copyOf(player.completedSlotIds)
					));
				}
			}

		// Message ids are clamped to zero or above. Messages are kept in the server's order, and
		// nothing is de-duplicated.
		List<RuntimeChatMessage> chatMessages = new ArrayList<>();
		if (response.chatMessages != null) {
			for (RuntimeChatMessageResponse message : response.chatMessages) {
				chatMessages.add(new RuntimeChatMessage(
					Math.max(0L, message.messageId),
					safe(message.playerName),
					safe(message.channel),
					message.teamIndex,
					safe(message.message)
				));
			}
		}

		return new RuntimeSnapshot(
			players,
			Math.max(0, response.syncedPlayerCount),
			response.sharedSpawnX,
			response.sharedSpawnY,
			response.sharedSpawnZ,
			safe(response.sharedSpawnPublishedByPlayerName),
			chatMessages,
			response.teamCompletedSlotIds == null ? List.of() : List.copyOf(response.teamCompletedSlotIds),
			response.slotOwnershipTeamIndices == null ? Map.of() : Map.copyOf(response.slotOwnershipTeamIndices),
			response.teamChestSlots == null ? List.of() : List.copyOf(response.teamChestSlots),
			response.mineState == null ? MineSnapshot.empty() : new MineSnapshot(
				response.mineState.active,
				response.mineState.sourceQuestIds == null ? List.of() : List.copyOf(response.mineState.sourceQuestIds),
				response.mineState.displayNames == null ? List.of() : List.copyOf(response.mineState.displayNames),
				safe(response.mineState.triggeredQuestId),
				response.mineState.remainingSeconds,
				safe(response.mineState.progressQuestId),
				Math.max(0, response.mineState.progress),
				Math.max(0, response.mineState.progressMax),
				safe(response.mineState.defuseQuestId),
				safe(response.mineState.defuseDisplayName)
			),
			response.powerSlotState == null ? PowerSlotSnapshot.empty() : new PowerSlotSnapshot(
				response.powerSlotState.active,
				safe(response.powerSlotState.slotId),
				safe(response.powerSlotState.displayName),
				response.powerSlotState.remainingSeconds,
				response.powerSlotState.claimed,
				Math.max(0, response.powerSlotState.resolutionNonce),
				response.powerSlotState.buffResult,
				safe(response.powerSlotState.resolvedByPlayerName)
			),
			isEmptyDraftState(response.draftState) ? null : new DraftState(
				response.draftState.active,
				response.draftState.finished,
				safe(response.draftState.hostPlayerName),
				response.draftState.turnOrder == null ? List.of() : List.copyOf(response.draftState.turnOrder),
				Math.max(0, response.draftState.turnIndex),
				response.draftState.choices == null
					? List.of()
					: response.draftState.choices.stream()
						.map(choice -> new DraftChoice(
							safe(choice.id),
							safe(choice.name),
							safe(choice.category),
							safe(choice.rarity),
							choice.isQuest
						))
						.toList(),
				response.draftState.slots == null
					? List.of()
					: response.draftState.slots.stream()
						.map(slot -> new DraftPlacedSlot(
							Math.max(0, slot.x),
							Math.max(0, slot.y),
							safe(slot.id),
							safe(slot.name),
							safe(slot.category),
							safe(slot.rarity),
							slot.isQuest
						))
						.toList(),
				response.draftState.pendingPick == null ? null : new DraftPendingPick(
					safe(response.draftState.pendingPick.playerName),
					Math.max(0, response.draftState.pendingPick.choiceIndex),
					Math.max(0, response.draftState.pendingPick.x),
					Math.max(0, response.draftState.pendingPick.y)
				)
			),
			isEmptyRerollState(response.rerollState) ? null : new RerollState(
				response.rerollState.active,
				response.rerollState.finished,
				response.rerollState.turnOrder == null ? List.of() : List.copyOf(response.rerollState.turnOrder),
				Math.max(0, response.rerollState.turnIndex),
				response.rerollState.players == null
					? List.of()
					: response.rerollState.players.stream()
						.map(player -> new RerollPlayerState(
							safe(player.playerName),
							Math.max(0, player.remaining)
						))
						.toList(),
				response.rerollState.slots == null
					? List.of()
					: response.rerollState.slots.stream()
						.map(slot -> new RerollSlot(
							Math.max(0, slot.x),
							Math.max(0, slot.y),
							safe(slot.id),
							safe(slot.name),
							safe(slot.category),
							safe(slot.rarity),
							slot.isQuest
						))
						.toList(),
				response.rerollState.lastEvent == null ? null : new RerollEvent(
					Math.max(0, response.rerollState.lastEvent.nonce),
					Math.max(0, response.rerollState.lastEvent.x),
					Math.max(0, response.rerollState.lastEvent.y),
					safe(response.rerollState.lastEvent.id),
					safe(response.rerollState.lastEvent.name),
					safe(response.rerollState.lastEvent.category),
					safe(response.rerollState.lastEvent.rarity),
					response.rerollState.lastEvent.isQuest
				)
			),
			Math.max(0, response.drawVotes),
			Math.max(0, response.delaySkipVotes),
			Math.max(0, response.activePlayers),
			response.localDrawVoted,
			response.localDelaySkipVoted,
			response.localForfeited,
			safe(response.resultState),
			safe(response.resultMessage),
			response.winnerPlayerNames == null ? List.of() : List.copyOf(response.winnerPlayerNames),
			safe(response.status),
			safe(response.message)
		);
		} catch (Throwable ignored) {
			return RuntimeSnapshot.error("Runtime response was invalid");
		}
	}

	/**
	 * Removes only one trailing slash, so "x//" becomes "x/". A null base becomes "".
	 */
	private static String trimBase(String baseUrl) {
		String trimmed = baseUrl == null ? "" : baseUrl.trim();
		return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}

	private static String safe(String text) {
		return text == null ? "" : text;
	}

	/**
	 * Uses form encoding, so spaces become '+' and a null value is sent as an empty parameter.
	 */
	private static String encodeQueryValue(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	/**
	 * Walks to the deepest cause, because sendAsync failures arrive wrapped in a
	 * CompletionException. A deepest IOException with no message reads "network error". Any other
	 * exception with no message gives its simple class name.
	 */
	private static String rootMessage(Throwable error) {
		Throwable current = error;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		String message = current.getMessage();
		if (message != null && !message.isBlank()) {
			return message;
		}
		if (current instanceof IOException) {
			return "network error";
		}
		return current.getClass().getSimpleName();
	}

	/**
	 * Builds the " - body" tail for failure messages. For example, a 300-character body keeps its
	 * first 180 characters plus "...", and carriage returns and newlines each become one space. A
	 * null or blank body gives "".
	 */
	private static String formatErrorSuffix(String body) {
		String text = safe(body).trim();
		if (text.isBlank()) {
			return "";
		}

		if (text.length() > 180) {
			text = text.substring(0, 180) + "...";
		}

		return " - " + text.replace('\n', ' ').replace('\r', ' ');
	}

	/**
	 * Treats a draft as empty when it is inactive, unfinished and has no turn order, choices or
	 * slots. A pending pick counts only when its player name is non-blank.
	 */
	private static boolean isEmptyDraftState(RuntimeDraftStateResponse draftState) {
		if (draftState == null) {
			return true;
		}

		boolean hasTurnOrder = draftState.turnOrder != null && !draftState.turnOrder.isEmpty();
		boolean hasChoices = draftState.choices != null && !draftState.choices.isEmpty();
		boolean hasSlots = draftState.slots != null && !draftState.slots.isEmpty();
		boolean hasPendingPick = draftState.pendingPick != null && safe(draftState.pendingPick.playerName) != null && !safe(draftState.pendingPick.playerName).isBlank();
		return !draftState.active && !draftState.finished && !hasTurnOrder && !hasChoices && !hasSlots && !hasPendingPick;
	}

	/**
	 * Same test for rerolls. The last event counts only with a nonce above zero, so an event with
	 * nonce 0 or a negative nonce is treated as absent.
	 */
	private static boolean isEmptyRerollState(RuntimeRerollStateResponse rerollState) {
		if (rerollState == null) {
			return true;
		}

		boolean hasTurnOrder = rerollState.turnOrder != null && !rerollState.turnOrder.isEmpty();
		boolean hasPlayers = rerollState.players != null && !rerollState.players.isEmpty();
		boolean hasSlots = rerollState.slots != null && !rerollState.slots.isEmpty();
		boolean hasEvent = rerollState.lastEvent != null && Math.max(0, rerollState.lastEvent.nonce) > 0;
		return !rerollState.active && !rerollState.finished && !hasTurnOrder && !hasPlayers && !hasSlots && !hasEvent;
	}

	/**
	 * Reads the "settingsLines" array from the definition JSON. Any parse failure, a missing key
	 * or a non-array value gives an empty list. Null elements are skipped, so ["A", null, "B"]
	 * gives [A, B]. Numbers come out in their string form. An object or array element throws in
	 * getAsString and empties the whole result.
	 */
	private static List<String> parseSettingsLinesFromDefinition(String definitionJson) {
		if (definitionJson == null || definitionJson.isBlank()) {
			return List.of();
		}

		try {
			JsonObject root = GSON.fromJson(definitionJson, JsonObject.class);
			if (root == null || !root.has("settingsLines") || !root.get("settingsLines").isJsonArray()) {
				return List.of();
			}

			List<String> lines = new ArrayList<>();
			for (JsonElement element : root.getAsJsonArray("settingsLines")) {
				if (element == null || element.isJsonNull()) {
					continue;
				}
				lines.add(element.getAsString());
			}
			return List.copyOf(lines);
		} catch (Throwable ignored) {
			return List.of();
		}
	}

	/**
	 * The factories replace a null message with "Success" or "Failed". The canonical constructor
	 * does no such normalizing.
	 */
	public record ActionResult(boolean success, String message) {
		public static ActionResult success(String message) {
			return new ActionResult(true, message == null ? "Success" : message);
		}

		public static ActionResult failure(String message) {
			return new ActionResult(false, message == null ? "Failed" : message);
		}
	}

	public record RuntimeSnapshot(List<RuntimePlayerState> players, int syncedPlayerCount, int sharedSpawnX, int sharedSpawnY, int sharedSpawnZ, String sharedSpawnPublishedByPlayerName, List<RuntimeChatMessage> chatMessages, List<String> teamCompletedSlotIds, Map<String, Integer> slotOwnershipTeamIndices, List<String> teamChestSlots, MineSnapshot mineSnapshot, PowerSlotSnapshot powerSlotSnapshot, DraftState draftState, RerollState rerollState, int drawVotes, int delaySkipVotes, int activePlayers, boolean localDrawVoted, boolean localDelaySkipVoted, boolean localForfeited, String resultState, String resultMessage, List<String> winnerPlayerNames, String status, String message) {
		/**
		 * The error form carries status "error", empty lists and maps, empty mine and power-slot
		 * snapshots, and null draft and reroll states. Callers must test for null draft and reroll
		 * states here too.
		 */
		public static RuntimeSnapshot error(String message) {
			return new RuntimeSnapshot(List.of(), 0, 0, 0, 0, "", List.of(), List.of(), Map.of(), List.of(), MineSnapshot.empty(), PowerSlotSnapshot.empty(), null, null, 0, 0, 0, false, false, false, "", "", List.of(), "error", message == null ? "" : message);
		}
	}

	public record RuntimePlayerState(String playerName, int teamIndex, boolean ready, int score, int completedLines, int preferredColorId, List<String> completedSlotIds) {
	}

	public record RuntimeChatMessage(long messageId, String playerName, String channel, int teamIndex, String message) {
	}

	public record MineSnapshot(boolean active, List<String> sourceQuestIds, List<String> displayNames, String triggeredQuestId, int remainingSeconds, String progressQuestId, int progress, int progressMax, String defuseQuestId, String defuseDisplayName) {
		public static MineSnapshot empty() {
			// Uses -1 for remainingSeconds, while the counters and strings are zero or empty.
			return new MineSnapshot(false, List.of(), List.of(), "", -1, "", 0, 0, "", "");
		}
	}

	public record PowerSlotSnapshot(boolean active, String slotId, String displayName, int remainingSeconds, boolean claimed, int resolutionNonce, boolean buffResult, String resolvedByPlayerName) {
		public static PowerSlotSnapshot empty() {
			return new PowerSlotSnapshot(false, "", "", -1, false, 0, false, "");
		}
	}

	public record DraftState(boolean active, boolean finished, String hostPlayerName, List<String> turnOrder, int turnIndex, List<DraftChoice> choices, List<DraftPlacedSlot> slots, DraftPendingPick pendingPick) {
		/**
		 * Wraps the index around the turn order. With [A, B, C] and turnIndex 4, 4 % 3 = 1 gives
		 * B. A negative index is clamped to 0, which gives A, and an empty order gives "".
		 */
		public String currentTurnPlayerName() {
			if (turnOrder == null || turnOrder.isEmpty()) {
				return "";
			}
			return turnOrder.get(Math.max(0, turnIndex) % turnOrder.size());
		}
	}

	public record DraftChoice(String id, String name, String category, String rarity, boolean isQuest) {
	}

	public record DraftPlacedSlot(int x, int y, String id, String name, String category, String rarity, boolean isQuest) {
	}

	public record DraftPendingPick(String playerName, int choiceIndex, int x, int y) {
	}

	public record RerollState(boolean active, boolean finished, List<String> turnOrder, int turnIndex, List<RerollPlayerState> players, List<RerollSlot> slots, RerollEvent lastEvent) {
		public String currentTurnPlayerName() {
			if (turnOrder == null || turnOrder.isEmpty()) {
				return "";
			}
			return turnOrder.get(Math.max(0, turnIndex) % turnOrder.size());
		}

		/**
		 * Name matching ignores case, and the first match wins. A missing player, a null name or a
		 * null list gives 0, and negative counts read as 0.
		 */
		public int remainingFor(String playerName) {
			if (playerName == null || players == null) {
				return 0;
			}
			for (RerollPlayerState player : players) {
				if (player != null && playerName.equalsIgnoreCase(player.playerName())) {
					return Math.max(0, player.remaining());
				}
			}
			return 0;
		}
	}

	public record RerollPlayerState(String playerName, int remaining) {
	}

	public record RerollSlot(int x, int y, String id, String name, String category, String rarity, boolean isQuest) {
	}

	public record RerollEvent(int nonce, int x, int y, String id, String name, String category, String rarity, boolean isQuest) {
	}

	public record QueueSnapshot(Map<OnlineQueueMode, Integer> counts, OnlineQueueMode activeQueue, ActiveMatch activeMatch, String status, String message) {
		/**
		 * The idle starting state: every mode counted at zero, no queue, no match, status "idle".
		 */
		public static QueueSnapshot empty() {
			Map<OnlineQueueMode, Integer> counts = new EnumMap<>(OnlineQueueMode.class);
			for (OnlineQueueMode mode : OnlineQueueMode.values()) {
				counts.put(mode, 0);
			}
			return new QueueSnapshot(counts, null, null, "idle", "");
		}

		/**
		 * Reuses the zeroed counts, so an error reads as zero players in every mode, not as
		 * missing data.
		 */
		public static QueueSnapshot error(String message) {
			QueueSnapshot base = empty();
			return new QueueSnapshot(base.counts, null, null, "error", message == null ? "" : message);
		}

		/**
		 * A mode missing from the map counts as 0, and negative stored counts also read as 0.
		 */
		public int countFor(OnlineQueueMode mode) {
			if (mode == null || counts == null) {
				return 0;
			}
			return Math.max(0, counts.getOrDefault(mode, 0));
		}
	}

	public record ActiveMatch(String matchId, OnlineQueueMode queueMode, String state, int targetPlayerCount, int createdAtEpochSeconds, int startAfterEpochSeconds, String definitionJson, List<String> settingsLines, MatchStartPayload startPayload, List<String> playerNames, List<String> readyPlayerNames) {
		/**
		 * Uses List.contains, so matching is case-sensitive, unlike RerollState.remainingFor.
		 */
		public boolean isReady(String playerName) {
			return playerName != null && readyPlayerNames != null && readyPlayerNames.contains(playerName);
		}
	}

	public record MatchStartPayload(String settingsSeed, String worldSeed, String cardSeed, String publishedByPlayerName, int publishedAtEpochSeconds) {
	}

	/**
	 * This and the other private request records are serialized by Gson under their component
	 * names, so renaming a component changes the JSON key the server receives.
	 */
	private record RuntimeSyncRequest(String playerName, String matchId, int score, int completedLines, int preferredColorId, List<String> completedSlotIds, List<String> teamChestSlots, MineSnapshot mineSnapshot, PowerSlotSnapshot powerSlotSnapshot, boolean spawnPublished, int spawnX, int spawnY, int spawnZ, long chatCursor) {
	}

	private record RuntimeChatRequest(String playerName, String matchId, String channel, String message) {
	}

	private record DraftPublishRequest(String playerName, String matchId, DraftState draftState) {
	}

	private record DraftPickRequest(String playerName, String matchId, int choiceIndex, int x, int y) {
	}

	private record RerollPublishRequest(String playerName, String matchId, RerollState rerollState) {
	}

	private record MatchActionRequest(String playerName, String matchId) {
	}

	private record RuntimeStartPublishRequest(String playerName, String matchId, String settingsSeed, String worldSeed, String cardSeed) {
	}

	/**
	 * The one-argument constructor reads the player name and both stored preference snapshots at
	 * the moment the request is built.
	 */
	private record QueueJoinRequest(String playerName, OnlineQueueMode queueMode, OnlineControllerSettingsStore.PreferenceSnapshot controllerPreferences, OnlineWorldSettingsStore.WorldPreferenceSnapshot worldPreferences) {
		private QueueJoinRequest(OnlineQueueMode queueMode) {
			this(resolvePlayerName(), queueMode, OnlineControllerSettingsStore.load(), OnlineWorldSettingsStore.load());
		}
	}

	private record PlayerNameRequest(String playerName) {
		/**
		 * Fills in the current player name at construction, so every lifecycle call identifies the
		 * same user.
		 */
		private PlayerNameRequest() {
			this(resolvePlayerName());
		}
	}

	/**
	 * Falls back to "" when there is no client instance or no user. The server then receives an
	 * empty player name.
	 */
	private static String resolvePlayerName() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.getUser() != null) {
			String name = minecraft.getUser().getName();
			return name == null ? "" : name;
		}
		return "";
	}

	/**
	 * Gson target for queue replies; any absent field stays null. Counts are read as Number so
	 * fractional values still parse, and their keys are matched against enum names later.
	 */
	private static final class QueueResponse {
		Map<String, Number> counts;
		String activeQueue;
		ActiveMatchResponse activeMatch;
		String status;
		String message;
	}

	/**
	 * Gson target for runtime replies. Absent primitive fields read as 0 or false, so a missing
	 * vote count and a zero vote count look the same.
	 */
	private static final class RuntimeResponse {
		List<RuntimePlayerResponse> players;
		int sharedSpawnX;
		int sharedSpawnY;
		int sharedSpawnZ;
		String sharedSpawnPublishedByPlayerName;
		List<RuntimeChatMessageResponse> chatMessages;
		List<String> teamCompletedSlotIds;
		Map<String, Integer> slotOwnershipTeamIndices;
		List<String> teamChestSlots;
		RuntimeMineStateResponse mineState;
		RuntimePowerSlotStateResponse powerSlotState;
		RuntimeDraftStateResponse draftState;
		RuntimeRerollStateResponse rerollState;
		int drawVotes;
		int delaySkipVotes;
		int activePlayers;
		int syncedPlayerCount;
		boolean localDrawVoted;
		boolean localDelaySkipVoted;
		boolean localForfeited;
		String resultState;
		String resultMessage;
		List<String> winnerPlayerNames;
		String status;
		String message;
	}

	private static final class RuntimePlayerResponse {
		String playerName;
		int teamIndex;
		boolean ready;
		int score;
		int completedLines;
		int preferredColorId;
		List<String> completedSlotIds;
	}

	private static final class RuntimeChatMessageResponse {
		long messageId;
		String playerName;
		String channel;
		int teamIndex;
		String message;
	}

	private static final class RuntimeMineStateResponse {
		boolean active;
		List<String> sourceQuestIds;
		List<String> displayNames;
		String triggeredQuestId;
		int remainingSeconds;
		String progressQuestId;
		int progress;
		int progressMax;
		String defuseQuestId;
		String defuseDisplayName;
	}

	private static final class RuntimePowerSlotStateResponse {
		boolean active;
		String slotId;
		String displayName;
		int remainingSeconds;
		boolean claimed;
		int resolutionNonce;
		boolean buffResult;
		String resolvedByPlayerName;
	}

	/**
	 * Both this class and the reroll class below are checked by the isEmpty helpers before
	 * conversion, because Gson leaves missing primitives at their defaults.
	 */
	private static final class RuntimeDraftStateResponse {
		boolean active;
		boolean finished;
		String hostPlayerName;
		List<String> turnOrder;
		int turnIndex;
		List<RuntimeDraftChoiceResponse> choices;
		List<RuntimeDraftSlotResponse> slots;
		RuntimeDraftPendingPickResponse pendingPick;
	}

	private static final class RuntimeRerollStateResponse {
		boolean active;
		boolean finished;
		List<String> turnOrder;
		int turnIndex;
		List<RuntimeRerollPlayerResponse> players;
		List<RuntimeRerollSlotResponse> slots;
		RuntimeRerollEventResponse lastEvent;
	}

	private static final class RuntimeRerollPlayerResponse {
		String playerName;
		int remaining;
	}

	private static final class RuntimeRerollSlotResponse {
		int x;
		int y;
		String id;
		String name;
		String category;
		String rarity;
		boolean isQuest;
	}

	/**
	 * Carries the nonce that isEmptyRerollState uses to decide whether an event exists; a nonce of
	 * 0 or less is treated as no event.
	 */
	private static final class RuntimeRerollEventResponse {
		int nonce;
		int x;
		int y;
		String id;
		String name;
		String category;
		String rarity;
		boolean isQuest;
	}

	private static final class RuntimeDraftChoiceResponse {
		String id;
		String name;
		String category;
		String rarity;
		boolean isQuest;
	}

	private static final class RuntimeDraftSlotResponse {
		int x;
		int y;
		String id;
		String name;
		String category;
		String rarity;
		boolean isQuest;
	}

	private static final class RuntimeDraftPendingPickResponse {
		String playerName;
		int choiceIndex;
		int x;
		int y;
	}

	/**
	 * Gson target for the match inside a queue reply. The queue mode is kept as a string so an
	 * unknown mode can be dropped without failing the whole parse.
	 */
	private static final class ActiveMatchResponse {
		String matchId;
		String queueMode;
		String state;
		int targetPlayerCount;
		int createdAtEpochSeconds;
		int startAfterEpochSeconds;
		String definitionJson;
		List<String> settingsLines;
		StartPayloadResponse startPayload;
		List<String> playerNames;
		List<String> readyPlayerNames;
	}

	private static final class StartPayloadResponse {
		String settingsSeed;
		String worldSeed;
		String cardSeed;
		String publishedByPlayerName;
		int publishedAtEpochSeconds;
	}

}
