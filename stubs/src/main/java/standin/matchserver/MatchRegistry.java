// Stand-in for the external matchmaking service, not the real one: the in-memory queues and
// matches, and every answer computed from the requests received so far.
package standin.matchserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.matchserver.MatchServer.ApiException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

/**
 * Players are known by name only (compared without letter case, echoed as first received). Two
 * players in one queue make a match; the first queued is the host. States: pending_ready ->
 * launching (all ready, or 300 s after creation) -> active (every player has synced) -> finished,
 * or cancelled when someone leaves before anyone started. All methods lock the registry, so
 * overlapping requests from one client are safe.
 */
public final class MatchRegistry {
    static final List<String> MODES = List.of("CASUAL_1V1", "RANKED_1V1");
    static final int PLAYERS_PER_MATCH = 2;
    static final long READY_SECONDS = 300;
    static final int MAX_CHAT_CHARS = 2000;
    static final String SYSTEM = "System";

    private final Map<String, LinkedHashMap<String, Queued>> queues = new LinkedHashMap<>();
    /** lower-case name -> match id of the player's current (not yet finished) match. */
    private final Map<String, String> playerMatch = new LinkedHashMap<>();
    private final Map<String, Match> matches = new LinkedHashMap<>();
    private final Random random = new Random(ThreadLocalRandom.current().nextLong());
    private final LongSupplier clock = () -> System.currentTimeMillis() / 1000L;
    private int matchCounter;

    MatchRegistry() {
        for (String mode : MODES) {
            queues.put(mode, new LinkedHashMap<>());
        }
    }

    // ---- queue endpoints -------------------------------------------------------------------

    synchronized JsonObject queues(String playerName) {
        return snapshot(playerName == null ? "" : playerName.trim(), "ok", "");
    }

    synchronized JsonObject joinQueue(JsonObject body) {
        String name = requireName(body);
        String mode = str(body, "queueMode");
        if (!MODES.contains(mode)) {
            throw new ApiException(400, "Unknown queueMode: " + mode);
        }
        String key = key(name);
        Match current = currentMatch(key);
        if (current != null && isPreStart(current)) {
            return snapshot(name, "matched", "Already in a match");
        }
        playerMatch.remove(key);

        String queuedIn = queuedMode(key);
        if (mode.equals(queuedIn)) {
            return snapshot(name, "queued", "Already queued (" + queues.get(mode).size() + " waiting)");
        }
        if (queuedIn != null) {
            queues.get(queuedIn).remove(key);
        }
        LinkedHashMap<String, Queued> queue = queues.get(mode);
        queue.put(key, new Queued(name, obj(body, "controllerPreferences"), obj(body, "worldPreferences")));
        if (queue.size() < PLAYERS_PER_MATCH) {
            return snapshot(name, "queued", "Joined the queue (" + queue.size() + " waiting)");
        }
        List<Queued> entries = new ArrayList<>(queue.values());
        queue.clear();
        createMatch(mode, entries);
        return snapshot(name, "matched", "Match found");
    }

    synchronized JsonObject leaveQueue(JsonObject body) {
        String name = requireName(body);
        String mode = queuedMode(key(name));
        if (mode == null) {
            return snapshot(name, "ok", "Not in a queue");
        }
        queues.get(mode).remove(key(name));
        return snapshot(name, "ok", "Left the queue");
    }

    synchronized JsonObject ready(JsonObject body) {
        String name = requireName(body);
        Match match = currentMatch(key(name));
        if (match == null || !isPreStart(match)) {
            throw new ApiException(409, "Not in a match that is waiting for ready checks");
        }
        if (match.state.equals("pending_ready")) {
            PlayerState player = match.player(name);
            if (!match.readyNames.contains(player.name)) {
                match.readyNames.add(player.name);
            }
            if (match.readyNames.size() >= match.players.size()) {
                match.state = "launching";
            }
        }
        return snapshot(name, "ok", match.state.equals("launching")
                ? "All players ready. Starting match."
                : "Ready (" + match.readyNames.size() + "/" + match.players.size() + ")");
    }

    /** Leave and consume: before anyone started the match is cancelled; after, it counts as a forfeit. */
    synchronized JsonObject leaveMatch(JsonObject body, boolean consume) {
        String name = requireName(body);
        String key = key(name);
        Match match = currentMatch(key);
        if (match == null) {
            return snapshot(name, "ok", "No active match");
        }
        boolean started = match.players.stream().anyMatch(p -> p.synced);
        if (isPreStart(match) && !started) {
            match.state = "cancelled";
            match.resultMessage = match.player(name).name + " left before the start.";
            detachAll(match);
            return snapshot(name, "ok", consume ? "Old match cleared" : "Left the match");
        }
        markInactive(match, match.player(name), true, null);
        playerMatch.remove(key);
        return snapshot(name, "ok", "Left the match (forfeit)");
    }

    synchronized JsonObject publishStart(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        match.player(name);
        if (match.state.equals("pending_ready")) {
            throw new ApiException(409, "Match is still waiting for ready checks");
        }
        if (match.state.equals("cancelled")) {
            throw new ApiException(409, "Match was cancelled");
        }
        if (!match.players.getFirst().name.equalsIgnoreCase(name)) {
            throw new ApiException(403, "Only the host (" + match.players.getFirst().name + ") publishes the start");
        }
        String settingsSeed = str(body, "settingsSeed");
        String worldSeed = str(body, "worldSeed");
        String cardSeed = str(body, "cardSeed");
        if (worldSeed.isBlank() || cardSeed.isBlank()) {
            throw new ApiException(400, "worldSeed and cardSeed are required");
        }
        if (match.startPayload == null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("settingsSeed", settingsSeed);
            payload.addProperty("worldSeed", worldSeed);
            payload.addProperty("cardSeed", cardSeed);
            payload.addProperty("publishedByPlayerName", match.players.getFirst().name);
            payload.addProperty("publishedAtEpochSeconds", now());
            match.startPayload = payload;
        } else if (!settingsSeed.equals(str(match.startPayload, "settingsSeed"))
                || !worldSeed.equals(str(match.startPayload, "worldSeed"))
                || !cardSeed.equals(str(match.startPayload, "cardSeed"))) {
            throw new ApiException(409, "A different start payload is already published for this match");
        }
        return snapshot(name, "ok", "Start payload published");
    }

    // ---- runtime endpoints -----------------------------------------------------------------

    synchronized JsonObject sync(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        PlayerState self = match.player(name);

        self.score = Math.max(0, integer(body, "score"));
        self.completedLines = Math.max(0, integer(body, "completedLines"));
        self.preferredColorId = integer(body, "preferredColorId");
        self.completedSlotIds = new ArrayList<>(new LinkedHashSet<>(strings(body, "completedSlotIds", false)));
        self.teamChestSlots = strings(body, "teamChestSlots", true);
        self.mineSnapshot = obj(body, "mineSnapshot");
        self.powerSlotSnapshot = obj(body, "powerSlotSnapshot");
        self.synced = true;
        for (String slotId : self.completedSlotIds) {
            match.slotOwners.putIfAbsent(slotId, self.teamIndex);
        }
        int spawnY = integer(body, "spawnY");
        if (bool(body, "spawnPublished") && spawnY > 0 && match.spawnY <= 0) {
            match.spawnX = integer(body, "spawnX");
            match.spawnY = spawnY;
            match.spawnZ = integer(body, "spawnZ");
            match.spawnBy = self.name;
        }
        if (isPreStart(match) && match.players.stream().allMatch(p -> p.synced)) {
            match.state = "active";
        }
        decide(match);
        return runtimeResponse(match, self, longValue(body, "chatCursor"));
    }

    synchronized JsonObject chat(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        PlayerState self = match.player(name);
        String channel = str(body, "channel").trim().toUpperCase(Locale.ROOT);
        if (channel.isEmpty()) {
            channel = "GLOBAL";
        }
        if (!channel.equals("GLOBAL") && !channel.equals("TEAM")) {
            throw new ApiException(400, "channel must be GLOBAL or TEAM");
        }
        String message = str(body, "message");
        if (message.isBlank()) {
            throw new ApiException(400, "message is required");
        }
        if (message.length() > MAX_CHAT_CHARS) {
            message = message.substring(0, MAX_CHAT_CHARS);
        }
        long id = match.post(self.name, channel, self.teamIndex, message);
        JsonObject reply = ok("Chat sent");
        reply.addProperty("messageId", id);
        return reply;
    }

    synchronized JsonObject voteDraw(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        PlayerState self = requireActive(match, match.player(name));
        if (!self.drawVoted) {
            self.drawVoted = true;
            long votes = match.players.stream().filter(p -> p.active() && p.drawVoted).count();
            long active = match.players.stream().filter(PlayerState::active).count();
            match.post(SYSTEM, "GLOBAL", -1, self.name + " voted for a draw (" + votes + "/" + active + ").");
            decide(match);
        }
        return ok("Draw vote recorded");
    }

    synchronized JsonObject voteSkipDelay(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        requireActive(match, match.player(name)).delaySkipVoted = true;
        return ok("Skip vote recorded");
    }

    synchronized JsonObject forfeit(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        markInactive(match, match.player(name), true, null);
        return ok("Forfeit recorded");
    }

    synchronized JsonObject eliminate(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        PlayerState player = match.player(name);
        String text = str(body, "systemMessage");
        if (text.isBlank()) {
            text = str(body, "reasonMessage");
        }
        if (text.isBlank()) {
            text = player.name + " was eliminated.";
        }
        markInactive(match, player, false, text);
        return ok("Elimination recorded");
    }

    synchronized JsonObject publishDraft(JsonObject body) {
        Match match = requireMatch(body);
        match.player(requireName(body));
        match.draftState = requireObject(body, "draftState");
        return ok("Draft state stored");
    }

    synchronized JsonObject draftPick(JsonObject body) {
        String name = requireName(body);
        Match match = requireMatch(body);
        PlayerState self = match.player(name);
        if (match.draftState == null) {
            throw new ApiException(409, "No draft state has been published for this match");
        }
        JsonObject pick = new JsonObject();
        pick.addProperty("playerName", self.name);
        pick.addProperty("choiceIndex", Math.max(0, integer(body, "choiceIndex")));
        pick.addProperty("x", Math.max(0, integer(body, "x")));
        pick.addProperty("y", Math.max(0, integer(body, "y")));
        match.draftState.add("pendingPick", pick);
        return ok("Draft pick recorded");
    }

    synchronized JsonObject publishReroll(JsonObject body) {
        Match match = requireMatch(body);
        match.player(requireName(body));
        match.rerollState = requireObject(body, "rerollState");
        return ok("Reroll state stored");
    }

    // ---- state changes -----------------------------------------------------------------------

    private void createMatch(String mode, List<Queued> entries) {
        long now = now();
        long seed = random.nextLong();
        List<JsonObject> controllers = new ArrayList<>();
        List<JsonObject> worlds = new ArrayList<>();
        for (Queued entry : entries) {
            controllers.add(entry.controllerPreferences);
            worlds.add(entry.worldPreferences);
        }
        MatchDefinition definition = MatchDefinition.build(seed, entries.size(), controllers, worlds);
        String id = "match-" + (++matchCounter) + "-" + Integer.toHexString(random.nextInt(0x1000000) | 0x1000000).substring(1);
        Match match = new Match(id, mode, now, definition);
        for (int i = 0; i < entries.size(); i++) {
            match.players.add(new PlayerState(entries.get(i).name, i));
            playerMatch.put(key(entries.get(i).name), id);
        }
        matches.put(id, match);
    }

    /** Forfeit (own choice) or elimination (reported by the player's server); then decides the match. */
    private void markInactive(Match match, PlayerState player, boolean forfeit, String systemMessage) {
        // Once the match is decided the outcome stays as it is; a late forfeit changes nothing.
        if (!player.active() || !match.resultState.isEmpty()) {
            return;
        }
        if (forfeit) {
            player.forfeited = true;
            match.post(SYSTEM, "GLOBAL", -1, player.name + " forfeited the match.");
        } else {
            player.eliminated = true;
            match.post(SYSTEM, "GLOBAL", -1, systemMessage);
        }
        decide(match);
    }

    /**
     * Sets the result once: a win by synced progress (FULL and BLIND: the whole card, cardSize^2
     * completed slots; LINE: one completed line), else the last player standing after forfeits and
     * eliminations, else a draw when every active player voted for it (or nobody is left).
     */
    private void decide(Match match) {
        if (!match.resultState.isEmpty() || !(match.state.equals("launching") || match.state.equals("active"))) {
            return;
        }
        List<PlayerState> active = match.players.stream().filter(PlayerState::active).toList();
        int fullCard = match.definition.cardSize * match.definition.cardSize;
        List<PlayerState> progressWinners = active.stream()
                .filter(p -> match.definition.win.equals("LINE") ? p.completedLines >= 1 : p.completedSlotIds.size() >= fullCard)
                .toList();
        if (!progressWinners.isEmpty()) {
            finish(match, "winner", progressWinners, match.definition.win.equals("LINE")
                    ? names(progressWinners) + " completed a line."
                    : names(progressWinners) + " completed the card.");
        } else if (active.size() == 1 && match.players.size() > 1) {
            finish(match, "winner", active, active.getFirst().name + " is the last player standing.");
        } else if (!active.isEmpty() && active.stream().allMatch(p -> p.drawVoted)) {
            finish(match, "draw", List.of(), "All active players voted for a draw.");
        } else if (active.isEmpty()) {
            finish(match, "draw", List.of(), "No active players remain.");
        }
    }

    private void finish(Match match, String resultState, List<PlayerState> winners, String message) {
        match.resultState = resultState;
        match.resultMessage = message;
        match.winners = winners.stream().map(p -> p.name).toList();
        match.state = "finished";
        detachAll(match);
    }

    private void detachAll(Match match) {
        for (PlayerState player : match.players) {
            playerMatch.remove(key(player.name), match.id);
        }
    }

    // ---- responses ---------------------------------------------------------------------------

    private JsonObject snapshot(String name, String status, String message) {
        JsonObject out = new JsonObject();
        JsonObject counts = new JsonObject();
        for (String mode : MODES) {
            counts.addProperty(mode, queues.get(mode).size());
        }
        out.add("counts", counts);
        if (!name.isBlank()) {
            String mode = queuedMode(key(name));
            if (mode != null) {
                out.addProperty("activeQueue", mode);
            }
            Match match = currentMatch(key(name));
            if (match != null && isPreStart(match)) {
                out.add("activeMatch", activeMatchJson(match));
            }
        }
        out.addProperty("status", status);
        out.addProperty("message", message);
        return out;
    }

    private JsonObject activeMatchJson(Match match) {
        JsonObject out = new JsonObject();
        out.addProperty("matchId", match.id);
        out.addProperty("queueMode", match.mode);
        out.addProperty("state", match.state);
        out.addProperty("targetPlayerCount", match.players.size());
        out.addProperty("createdAtEpochSeconds", match.createdAt);
        out.addProperty("startAfterEpochSeconds", match.createdAt + READY_SECONDS);
        out.addProperty("definitionJson", match.definition.json.toString());
        out.add("settingsLines", match.definition.settingsLines.deepCopy());
        if (match.startPayload != null) {
            out.add("startPayload", match.startPayload.deepCopy());
        }
        JsonArray playerNames = new JsonArray();
        match.players.forEach(p -> playerNames.add(p.name));
        out.add("playerNames", playerNames);
        JsonArray ready = new JsonArray();
        match.readyNames.forEach(ready::add);
        out.add("readyPlayerNames", ready);
        return out;
    }

    private JsonObject runtimeResponse(Match match, PlayerState self, long chatCursor) {
        JsonObject out = new JsonObject();
        JsonArray players = new JsonArray();
        LinkedHashSet<String> teamSlots = new LinkedHashSet<>();
        for (PlayerState p : match.players) {
            JsonObject player = new JsonObject();
            player.addProperty("playerName", p.name);
            player.addProperty("teamIndex", p.teamIndex);
            player.addProperty("ready", match.readyNames.contains(p.name));
            player.addProperty("score", p.score);
            player.addProperty("completedLines", p.completedLines);
            player.addProperty("preferredColorId", p.preferredColorId);
            player.add("completedSlotIds", array(p.completedSlotIds));
            players.add(player);
            if (p.teamIndex == self.teamIndex) {
                teamSlots.addAll(p.completedSlotIds);
            }
        }
        out.add("players", players);
        out.addProperty("syncedPlayerCount", match.players.stream().filter(p -> p.synced).count());
        out.addProperty("sharedSpawnX", match.spawnX);
        out.addProperty("sharedSpawnY", match.spawnY);
        out.addProperty("sharedSpawnZ", match.spawnZ);
        out.addProperty("sharedSpawnPublishedByPlayerName", match.spawnBy);

        JsonArray chat = new JsonArray();
        for (ChatMessage message : match.chat) {
            boolean visible = message.channel.equals("GLOBAL") || message.teamIndex == self.teamIndex;
            if (message.messageId > chatCursor && visible) {
                JsonObject m = new JsonObject();
                m.addProperty("messageId", message.messageId);
                m.addProperty("playerName", message.playerName);
                m.addProperty("channel", message.channel);
                m.addProperty("teamIndex", message.teamIndex);
                m.addProperty("message", message.message);
                chat.add(m);
            }
        }
        out.add("chatMessages", chat);
        out.add("teamCompletedSlotIds", array(new ArrayList<>(teamSlots)));
        JsonObject owners = new JsonObject();
        match.slotOwners.forEach(owners::addProperty);
        out.add("slotOwnershipTeamIndices", owners);
        out.add("teamChestSlots", array(self.teamChestSlots));
        // Mines and power slot are off online; the requester's own last snapshot is echoed back.
        if (self.mineSnapshot != null) {
            out.add("mineState", self.mineSnapshot.deepCopy());
        }
        if (self.powerSlotSnapshot != null) {
            out.add("powerSlotState", self.powerSlotSnapshot.deepCopy());
        }
        if (match.draftState != null) {
            out.add("draftState", match.draftState.deepCopy());
        }
        if (match.rerollState != null) {
            out.add("rerollState", match.rerollState.deepCopy());
        }
        out.addProperty("drawVotes", match.players.stream().filter(p -> p.active() && p.drawVoted).count());
        out.addProperty("delaySkipVotes", match.players.stream().filter(p -> p.active() && p.delaySkipVoted).count());
        out.addProperty("activePlayers", match.players.stream().filter(PlayerState::active).count());
        out.addProperty("localDrawVoted", self.drawVoted);
        out.addProperty("localDelaySkipVoted", self.delaySkipVoted);
        out.addProperty("localForfeited", self.forfeited);
        out.addProperty("resultState", !match.resultState.isEmpty() ? match.resultState
                : match.state.equals("active") ? "active" : "");
        out.addProperty("resultMessage", match.resultMessage);
        out.add("winnerPlayerNames", array(match.winners));
        out.addProperty("status", "ok");
        out.addProperty("message", "");
        return out;
    }

    private static JsonObject ok(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.addProperty("message", message);
        return out;
    }

    // ---- lookups and request helpers ---------------------------------------------------------

    private long now() {
        return clock.getAsLong();
    }

    private Match currentMatch(String key) {
        String id = playerMatch.get(key);
        return id == null ? null : refresh(matches.get(id));
    }

    /** A match still waiting for ready checks launches anyway 300 s after it was made. */
    private Match refresh(Match match) {
        if (match != null && match.state.equals("pending_ready") && now() >= match.createdAt + READY_SECONDS) {
            match.state = "launching";
        }
        return match;
    }

    private String queuedMode(String key) {
        for (Map.Entry<String, LinkedHashMap<String, Queued>> entry : queues.entrySet()) {
            if (entry.getValue().containsKey(key)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private Match requireMatch(JsonObject body) {
        String id = str(body, "matchId").trim();
        if (id.isEmpty()) {
            throw new ApiException(400, "matchId is required");
        }
        Match match = matches.get(id);
        if (match == null) {
            throw new ApiException(404, "Unknown match: " + id);
        }
        if (match.state.equals("cancelled")) {
            throw new ApiException(409, "Match was cancelled");
        }
        return refresh(match);
    }

    private static PlayerState requireActive(Match match, PlayerState player) {
        if (!player.active()) {
            throw new ApiException(409, player.name + " is no longer active in this match");
        }
        if (!match.resultState.isEmpty()) {
            throw new ApiException(409, "Match is already decided");
        }
        return player;
    }

    private static boolean isPreStart(Match match) {
        return match.state.equals("pending_ready") || match.state.equals("launching");
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    private static String requireName(JsonObject body) {
        String name = str(body, "playerName").trim();
        if (name.isEmpty()) {
            throw new ApiException(400, "playerName is required");
        }
        return name;
    }

    private static String names(List<PlayerState> players) {
        return String.join(", ", players.stream().map(p -> p.name).toList());
    }

    private static String str(JsonObject body, String key) {
        return str(body, key, "");
    }

    static String str(JsonObject body, String key, String fallback) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private static int integer(JsonObject body, String key) {
        long value = longValue(body, key);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    private static long longValue(JsonObject body, String key) {
        JsonElement e = body.get(key);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsJsonPrimitive().getAsBigDecimal().longValue() : 0L;
        } catch (RuntimeException ex) {
            throw new ApiException(400, key + " must be a number");
        }
    }

    static boolean bool(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    private static JsonObject obj(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : null;
    }

    private static JsonObject requireObject(JsonObject body, String key) {
        JsonObject o = obj(body, key);
        if (o == null) {
            throw new ApiException(400, key + " must be a JSON object");
        }
        return o;
    }

    /** String elements of an array; blanks are dropped unless keepBlanks (chest slots keep their positions). */
    private static List<String> strings(JsonObject body, String key, boolean keepBlanks) {
        List<String> out = new ArrayList<>();
        JsonElement e = body.get(key);
        if (e == null || !e.isJsonArray()) {
            return out;
        }
        for (JsonElement item : e.getAsJsonArray()) {
            String value = item != null && item.isJsonPrimitive() ? item.getAsString() : "";
            if (keepBlanks || !value.isBlank()) {
                out.add(value);
            }
        }
        return out;
    }

    private static JsonArray array(List<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    // ---- state records -----------------------------------------------------------------------

    private record Queued(String name, JsonObject controllerPreferences, JsonObject worldPreferences) {
    }

    private record ChatMessage(long messageId, String playerName, String channel, int teamIndex, String message) {
    }

    private static final class PlayerState {
        final String name;
        final int teamIndex;
        int score;
        int completedLines;
        int preferredColorId;
        List<String> completedSlotIds = List.of();
        List<String> teamChestSlots = List.of();
        JsonObject mineSnapshot;
        JsonObject powerSlotSnapshot;
        boolean synced;
        boolean forfeited;
        boolean eliminated;
        boolean drawVoted;
        boolean delaySkipVoted;

        PlayerState(String name, int teamIndex) {
            this.name = name;
            this.teamIndex = teamIndex;
        }

        boolean active() {
            return !forfeited && !eliminated;
        }
    }

    private static final class Match {
        final String id;
        final String mode;
        final long createdAt;
        final MatchDefinition definition;
        final List<PlayerState> players = new ArrayList<>();
        final List<String> readyNames = new ArrayList<>();
        final List<ChatMessage> chat = new ArrayList<>();
        final Map<String, Integer> slotOwners = new LinkedHashMap<>();
        String state = "pending_ready";
        JsonObject startPayload;
        int spawnX;
        int spawnY;
        int spawnZ;
        String spawnBy = "";
        JsonObject draftState;
        JsonObject rerollState;
        String resultState = "";
        String resultMessage = "";
        List<String> winners = List.of();
        long nextMessageId = 1;

        Match(String id, String mode, long createdAt, MatchDefinition definition) {
            this.id = id;
            this.mode = mode;
            this.createdAt = createdAt;
            this.definition = definition;
        }

        PlayerState player(String name) {
            for (PlayerState player : players) {
                if (player.name.equalsIgnoreCase(name.trim())) {
                    return player;
                }
            }
            throw new ApiException(403, name + " is not a player of match " + id);
        }

        long post(String playerName, String channel, int teamIndex, String message) {
            long id = nextMessageId++;
            chat.add(new ChatMessage(id, playerName, channel, teamIndex, message));
            return id;
        }
    }
}
