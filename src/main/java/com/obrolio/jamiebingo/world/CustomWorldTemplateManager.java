/*
 * Builds a reusable world template from a chosen world save, or from a Skyblock zip bundled on the
 * classpath, by copying only the region, entities and poi folders of its overworld, nether and end
 * into the world's jamiebingo/imported_world_template folder, and reads the spawn from its
 * level.dat. activate then records the template name, spawn and a fresh dimension id in
 * BingoGameData. Later, the restore methods fill per-owner separate dimensions or the vanilla
 * dimension folders from that template, either by copying directly or by moving folders that a
 * prepare step staged beforehand. applyTemplateOffline does the vanilla replacement from a bare
 * world path, with no server running. Apart from the game data, all shared state lives on disk,
 * under the world's jamiebingo folder.
 */
package com.obrolio.jamiebingo.world;

import com.obrolio.jamiebingo.data.BingoGameData;
import com.obrolio.jamiebingo.util.NbtUtil;
import com.obrolio.jamiebingo.util.SavedDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Imports a Minecraft world folder and keeps its dimension chunk data as a reusable world template. */
public final class CustomWorldTemplateManager {
    private static final Logger LOGGER = LogManager.getLogger("jamiebingo");
    private static final String TEMPLATE_DIR = "imported_world_template";
    private static final String RESTORE_STAGING_DIR = "imported_world_restore_staging";
    /**
     * Classpath location of the zip that importBundledSkyblock unpacks.
     */
    private static final String BUNDLED_SKYBLOCK = "/data/jamiebingo/world_templates/skyblock.zip";
    private static final String SKYBLOCK_STAGING_DIR = "bundled_skyblock_staging";
    /**
     * Every chunk check, copy and delete in this class walks only these three subfolders, so other
     * contents of a dimension folder are never copied or removed.
     */
    private static final List<String> CHUNK_FOLDERS = List.of("region", "entities", "poi");

    private CustomWorldTemplateManager() {}

    /**
     * The selection may be a world folder, a parent of one, or a level.dat file. Everything is
     * copied into a staging folder first, and the old template is deleted only after all copies
     * and the spawn read have finished, so a failed copy leaves the previous template in place.
     */
    public static ImportResult importWorld(MinecraftServer server, Path selected) throws Exception {
        if (server == null || selected == null) throw new IllegalArgumentException("No world folder selected");
        Path chosen = selected.toAbsolutePath().normalize();
        Path source = locateWorldRoot(chosen);
        if (source == null || !Files.isDirectory(source)) throw new IllegalArgumentException("No level.dat was found in the selected folder");
        Path sourceOverworld = findDimension(source, "overworld");
        Path levelDat = source.resolve("level.dat");
        // A save with overworld chunks but no level.dat is still accepted; its spawn then comes
        // back as not present.
        if (!containsChunks(sourceOverworld) && !Files.isRegularFile(levelDat)) throw new IllegalArgumentException("That folder is not a Minecraft world save (level.dat is missing)");

        Path managedRoot = managedRoot(server);
        Path template = templateRoot(server);
        Path staging = managedRoot.resolve(TEMPLATE_DIR + "_staging").normalize();
        // Both paths must lie strictly inside the jamiebingo folder, so the recursive deletes
        // below cannot reach past it.
        requireManaged(managedRoot, staging); requireManaged(managedRoot, template);
        // Staging is cleared so that files left by an earlier failed import do not mix into this
        // one.
        deleteTree(staging); Files.createDirectories(staging);

        // The overworld is copied even when it has no chunks; copyDimension simply skips absent
        // subfolders, so a level.dat-only save gives an empty overworld folder.
        copyDimension(sourceOverworld, staging.resolve("overworld"));
        Path nether = findDimension(source, "nether"), end = findDimension(source, "end");
        // Nether and end are stored as the_nether and the_end, the names that
        // prepareVanillaRestoreStaging and applyTemplateOffline read back.
        if (containsChunks(nether)) copyDimension(nether, staging.resolve("the_nether"));
        if (containsChunks(end)) copyDimension(end, staging.resolve("the_end"));
        if (Files.isRegularFile(levelDat)) Files.copy(levelDat, staging.resolve("level.dat"), StandardCopyOption.REPLACE_EXISTING);
        SpawnInfo spawn = readSpawn(levelDat);
        deleteTree(template);
        // An atomic rename is tried first; if it throws, a plain move with REPLACE_EXISTING is
        // attempted.
        try { Files.move(staging, template, StandardCopyOption.ATOMIC_MOVE); }
        catch (Exception atomicMoveFailed) { Files.move(staging, template, StandardCopyOption.REPLACE_EXISTING); }
        // getFileName is null only for a filesystem root, which falls back to a fixed name.
        String name = source.getFileName() == null ? "Imported World" : source.getFileName().toString();
        return new ImportResult(name, spawn.present, spawn.x, spawn.y, spawn.z, spawn.yaw, spawn.pitch);
    }

    /**
     * Unpacks the bundled zip into its own staging folder and runs importWorld on it. The staging
     * folder is deleted in the finally block whether or not the import succeeds, and the name is
     * forced to "Skyblock", which activate checks.
     */
    public static ImportResult importBundledSkyblock(MinecraftServer server) throws Exception {
        if (server == null) throw new IllegalArgumentException("No server is available");
        Path managed = managedRoot(server), staging = managed.resolve(SKYBLOCK_STAGING_DIR).normalize();
        requireManaged(managed, staging);
        deleteTree(staging); Files.createDirectories(staging);
        try (InputStream resource = CustomWorldTemplateManager.class.getResourceAsStream(BUNDLED_SKYBLOCK)) {
            if (resource == null) throw new IllegalStateException("The bundled Skyblock map is missing from this mod file");
            // Entries with blank names are skipped. Each name is normalized and rejected if it
            // resolves outside staging, for example "../x". Parents are created for file entries
            // too, so zips without directory entries still unpack. Files.copy reads from the
            // ZipInputStream only up to the end of the current entry.
            try (ZipInputStream zip = new ZipInputStream(resource)) { ZipEntry entry; while ((entry = zip.getNextEntry()) != null) { if (entry.getName() == null || entry.getName().isBlank()) continue; Path destination = staging.resolve(entry.getName()).normalize(); if (!destination.startsWith(staging)) throw new IllegalStateException("Invalid path in bundled Skyblock map"); if (entry.isDirectory()) Files.createDirectories(destination); else { Files.createDirectories(destination.getParent()); Files.copy(zip, destination, StandardCopyOption.REPLACE_EXISTING); } zip.closeEntry(); } }
        }
        // importWorld searches up to four levels deep for level.dat, so the zip may wrap the world
        // in a top-level folder.
        try { ImportResult imported = importWorld(server, staging); return new ImportResult("Skyblock", imported.spawnSet, imported.spawnX, imported.spawnY, imported.spawnZ, imported.spawnYaw, imported.spawnPitch); }
        finally { deleteTree(staging); }
    }

    /**
     * Resolves the folder that holds level.dat, or null. A direct level.dat file yields its
     * parent; otherwise the search goes up to depth 4 and keeps the shallowest match. For example,
     * a/level.dat beats a/b/c/level.dat because a has fewer path names. Search errors give null,
     * which importWorld reports as no level.dat found.
     */
    private static Path locateWorldRoot(Path selected) {
        if (selected == null) return null;
        Path root = selected;
        if (Files.isRegularFile(root)) return root.getFileName() != null && "level.dat".equalsIgnoreCase(root.getFileName().toString()) ? root.getParent() : null;
        if (!Files.isDirectory(root)) return null;
        if (Files.isRegularFile(root.resolve("level.dat"))) return root;
        try (Stream<Path> matches = Files.find(root, 4, (candidate, attributes) -> attributes.isRegularFile() && candidate.getFileName() != null && "level.dat".equalsIgnoreCase(candidate.getFileName().toString()))) {
            return matches.map(Path::getParent).filter(Objects::nonNull).min(Comparator.comparingInt(Path::getNameCount)).orElse(null);
        } catch (Exception ignored) { return null; }
    }

    /**
     * A spawn read from the template's own level.dat overrides the spawn in the result. Any name
     * other than "Skyblock" (case-insensitive), including null, marks imported mode as selected.
     * Each call generates a new 32-hex-digit dimension id, turns on a new seed for every game and
     * clears any set seed, then marks the data dirty so it is saved.
     */
    public static void activate(MinecraftServer server, BingoGameData data, ImportResult result) {
        if (server == null || data == null || result == null) return;
        SpawnInfo storedSpawn = readSpawn(templateRoot(server).resolve("level.dat"));
        boolean spawnSet = storedSpawn.present || result.spawnSet;
        data.worldUseImportedTemplate = true; data.worldImportedModeSelected = result.name == null || !"Skyblock".equalsIgnoreCase(result.name);
        data.worldImportedTemplateName = result.name; data.worldImportedDimensionId = UUID.randomUUID().toString().replace("-", "");
        data.worldImportedSpawnSet = spawnSet; data.worldImportedSpawnX = storedSpawn.present ? storedSpawn.x : result.spawnX; data.worldImportedSpawnY = storedSpawn.present ? storedSpawn.y : result.spawnY; data.worldImportedSpawnZ = storedSpawn.present ? storedSpawn.z : result.spawnZ;
        data.worldImportedSpawnYaw = storedSpawn.present ? storedSpawn.yaw : result.spawnYaw; data.worldImportedSpawnPitch = storedSpawn.present ? storedSpawn.pitch : result.spawnPitch;
        data.worldUseNewSeedEachGame = true; data.worldSetSeedText = ""; data.worldFreshSeedPrepared = false; SavedDataUtil.markDirty(data);
    }

    /**
     * Fails if the template is gone. If a restore staging folder exists, its folders are moved
     * into each active owner's dimensions; otherwise the template is copied. The staging folder is
     * removed afterwards even when separate dimensions are disabled and nothing was applied.
     */
    public static void restoreForRegeneration(MinecraftServer server, BingoGameData data) throws Exception {
        if (server == null || data == null || !data.worldUseImportedTemplate) return;
        Path template = templateRoot(server); if (!containsChunks(template.resolve("overworld")) && !Files.isRegularFile(template.resolve("level.dat"))) throw new IllegalStateException("The imported world template is missing");
        Path staged = restoreStagingRoot(server); boolean stagedRestore = Files.isDirectory(staged);
        if (SeparateDimensionManager.enabled(data)) for (UUID owner : SeparateDimensionManager.activeOwners(server, data)) if (stagedRestore) applyStagedOwner(server, data, staged, owner); else restoreOwner(server, data, owner, false);
        if (stagedRestore) deleteTree(staged);
    }

    /**
     * Mirrors the world's dimensions/minecraft layout inside the staging folder; dimensions whose
     * template folder has no chunk files are left out.
     */
    public static void prepareVanillaRestoreStaging(MinecraftServer server) throws Exception {
        if (server == null) return;
        Path template = templateRoot(server); Path staged = restoreStagingRoot(server); deleteTree(staged);
        stageDimension(template.resolve("overworld"), staged.resolve("dimensions/minecraft/overworld"));
        stageDimension(template.resolve("the_nether"), staged.resolve("dimensions/minecraft/the_nether"));
        stageDimension(template.resolve("the_end"), staged.resolve("dimensions/minecraft/the_end"));
    }

    /**
     * Stages each owner's dimensions at dimensions/<namespace>/<path>, the same relative path that
     * applyStagedOwner later moves into the world. Null owners and unresolved keys are skipped. A
     * null or empty set returns before the old staging is cleared.
     */
    public static void prepareOwnerRestoreStaging(MinecraftServer server, BingoGameData data, Set<UUID> owners) throws Exception {
        if (server == null || data == null || owners == null || owners.isEmpty()) return;
        Path template = templateRoot(server); Path staged = restoreStagingRoot(server); deleteTree(staged);
        for (UUID owner : owners) {
            if (owner == null) continue;
            for (SeparateDimensionManager.Kind kind : SeparateDimensionManager.Kind.values()) {
                ResourceKey<Level> key = SeparateDimensionManager.key(data, owner, kind);
                if (key == null) continue;
                Path destination = staged.resolve("dimensions").resolve(key.identifier().getNamespace()).resolve(key.identifier().getPath()).normalize();
                stageDimension(template.resolve(kind.path()), destination);
            }
        }
    }

    /**
     * Builds the same relative path used by prepareOwnerRestoreStaging, so staged and live
     * locations line up for each kind.
     */
    private static void applyStagedOwner(MinecraftServer server, BingoGameData data, Path staged, UUID owner) throws Exception {
        Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        for (SeparateDimensionManager.Kind kind : SeparateDimensionManager.Kind.values()) {
            ResourceKey<Level> key = SeparateDimensionManager.key(data, owner, kind);
            if (key == null) continue;
            Path relative = Path.of("dimensions", key.identifier().getNamespace(), key.identifier().getPath());
            applyStagedDimension(staged.resolve(relative), root.resolve(relative));
        }
    }

    private static Path restoreStagingRoot(MinecraftServer server) { return managedRoot(server).resolve(RESTORE_STAGING_DIR).normalize(); }

    private static void stageDimension(Path source, Path destination) throws Exception { if (containsChunks(source)) copyDimension(source, destination); }

    /**
     * For each chunk folder present in staging, the live folder is deleted and replaced by a move.
     * Chunk folders absent from staging leave the live folder as it is, and the move empties the
     * staged copy.
     */
    private static void applyStagedDimension(Path staged, Path destination) throws Exception {
        if (staged == null || destination == null) return;
        for (String folder : CHUNK_FOLDERS) {
            Path source = staged.resolve(folder); if (!Files.isDirectory(source)) continue;
            Path target = destination.resolve(folder); deleteTree(target); Files.createDirectories(target.getParent());
            try { Files.move(source, target, StandardCopyOption.ATOMIC_MOVE); }
            catch (Exception atomicMoveFailed) { Files.move(source, target, StandardCopyOption.REPLACE_EXISTING); }
        }
    }

    /**
     * With onlyWhenMissing set, a dimension is filled only when it has no chunk files yet.
     * Otherwise template files are copied over it file by file, and files already there that the
     * template lacks are kept. Kinds whose template folder has no chunks are skipped.
     */
    public static void restoreOwner(MinecraftServer server, BingoGameData data, UUID owner, boolean onlyWhenMissing) throws Exception {
        if (server == null || data == null || owner == null || !data.worldUseImportedTemplate) return;
        Path template = templateRoot(server), root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        for (SeparateDimensionManager.Kind kind : SeparateDimensionManager.Kind.values()) {
            Path source = template.resolve(kind.path()); if (!containsChunks(source)) continue;
            ResourceKey<Level> key = SeparateDimensionManager.key(data, owner, kind);
            if (key == null) continue;
            Path destination = root.resolve("dimensions").resolve(key.identifier().getNamespace()).resolve(key.identifier().getPath()).normalize();
            if (!onlyWhenMissing || !containsChunks(destination)) copyDimension(source, destination);
        }
    }

    /**
     * Uses the same test as the restore methods: overworld chunk files or a level.dat.
     */
    public static boolean templateExists(MinecraftServer server) {
        if (server == null) return false;
        Path template = templateRoot(server); return containsChunks(template.resolve("overworld")) || Files.isRegularFile(template.resolve("level.dat"));
    }

    /**
     * Finds the template at <world>/jamiebingo/imported_world_template. The startsWith check
     * rejects a template path that normalizes outside the world folder.
     */
    public static void applyTemplateOffline(Path worldRoot) throws Exception {
        if (worldRoot == null) throw new IllegalArgumentException("Missing world folder");
        Path root = worldRoot.toAbsolutePath().normalize(), template = root.resolve("jamiebingo").resolve(TEMPLATE_DIR).normalize();
        if (!template.startsWith(root) || (!containsChunks(template.resolve("overworld")) && !Files.isRegularFile(template.resolve("level.dat")))) throw new IllegalStateException("The imported world template is missing");
        replaceDimensionOffline(template.resolve("overworld"), root.resolve("dimensions/minecraft/overworld"));
        replaceDimensionOffline(template.resolve("the_nether"), root.resolve("dimensions/minecraft/the_nether"));
        replaceDimensionOffline(template.resolve("the_end"), root.resolve("dimensions/minecraft/the_end"));
        // Also deletes chunk folders in the pre-dimensions layout (the root, DIM-1 and DIM1) and
        // the whole tree of separate dimensions.
        for (String folder : CHUNK_FOLDERS) { deleteTree(root.resolve(folder)); deleteTree(root.resolve("DIM-1").resolve(folder)); deleteTree(root.resolve("DIM1").resolve(folder)); }
        deleteTree(root.resolve("dimensions/jamiebingo/separate"));
    }

    /**
     * The chunk folders are cleared even when the template has none for this dimension, which
     * leaves that dimension empty.
     */
    private static void replaceDimensionOffline(Path source, Path destination) throws Exception {
        for (String folder : CHUNK_FOLDERS) deleteTree(destination.resolve(folder));
        if (containsChunks(source)) copyDimension(source, destination);
    }

    /**
     * Resolves to <world>/jamiebingo, the folder that requireManaged keeps every deletion inside.
     */
    private static Path managedRoot(MinecraftServer server) { return server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().resolve("jamiebingo").normalize(); }
    private static Path templateRoot(MinecraftServer server) { return managedRoot(server).resolve(TEMPLATE_DIR).normalize(); }

    /**
     * Tries the dimensions/minecraft layout first, then the older one, where the overworld is the
     * save root itself. For example, a save with region at its root and DIM-1/region yields the
     * root and DIM-1. If no candidate has chunks, the first is returned, so callers never get
     * null.
     */
    private static Path findDimension(Path source, String kind) {
        List<Path> candidates = switch (kind) { case "nether" -> List.of(source.resolve("dimensions/minecraft/the_nether"), source.resolve("DIM-1")); case "end" -> List.of(source.resolve("dimensions/minecraft/the_end"), source.resolve("DIM1")); default -> List.of(source.resolve("dimensions/minecraft/overworld"), source); };
        for (Path candidate : candidates) if (containsChunks(candidate)) return candidate;
        return candidates.get(0);
    }

    /**
     * True only if one of the three subfolders directly holds a regular file; files nested deeper
     * do not count, and listing errors count as empty.
     */
    private static boolean containsChunks(Path dimension) {
        if (dimension == null) return false;
        for (String folder : CHUNK_FOLDERS) { Path dir = dimension.resolve(folder); if (!Files.isDirectory(dir)) continue; try (Stream<Path> stream = Files.list(dir)) { if (stream.anyMatch(file -> Files.isRegularFile(file))) return true; } catch (Exception ignored) {} }
        return false;
    }

    private static void copyDimension(Path source, Path destination) throws Exception {
        if (source == null || destination == null) return;
        for (String folder : CHUNK_FOLDERS) { Path from = source.resolve(folder); if (Files.isDirectory(from)) copyTree(from, destination.resolve(folder)); }
    }

    /**
     * Recreates the directory structure and copies each file with its attributes, overwriting
     * existing files.
     */
    private static void copyTree(Path source, Path destination) throws Exception {
        Files.createDirectories(destination);
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException { Files.createDirectories(destination.resolve(source.relativize(dir))); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException { Files.copy(file, destination.resolve(source.relativize(file)), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); return FileVisitResult.CONTINUE; }
        });
    }

    /**
     * Deletes files as they are visited and each directory after its contents, and rethrows any
     * error met while listing a directory. A missing target does nothing.
     */
    private static void deleteTree(Path target) throws Exception {
        if (target == null || !Files.exists(target)) return;
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException { Files.deleteIfExists(file); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException { if (error != null) throw error; Files.deleteIfExists(dir); return FileVisitResult.CONTINUE; }
        });
    }

    /**
     * The managed root itself is also rejected, so it can never be deleted as a whole.
     */
    private static void requireManaged(Path managedRoot, Path target) { if (managedRoot == null || target == null || !target.startsWith(managedRoot) || target.equals(managedRoot)) throw new IllegalArgumentException("Invalid managed template path"); }

    /**
     * Reads the compressed NBT with no size limit, using the Data compound if present and the root
     * otherwise. A spawn compound whose pos array has at least three ints wins, along with its yaw
     * and pitch. Failing that, the legacy SpawnX, SpawnY and SpawnZ are used. Any error is logged
     * and gives NONE.
     */
    private static SpawnInfo readSpawn(Path levelDat) {
        if (levelDat == null || !Files.isRegularFile(levelDat)) return SpawnInfo.NONE;
        try (InputStream in = Files.newInputStream(levelDat)) {
            CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
            CompoundTag data = childCompound(root, "Data"); if (data == null) data = root;
            CompoundTag modernSpawn = childCompound(data, "spawn"); int[] modernPos = childIntArray(modernSpawn, "pos");
            if (modernPos != null && modernPos.length >= 3) return new SpawnInfo(true, modernPos[0], modernPos[1], modernPos[2], childFloat(modernSpawn, "yaw", 0f), childFloat(modernSpawn, "pitch", 0f));
            // Integer.MIN_VALUE marks a missing SpawnY, which means no spawn. A missing X or Z
            // defaults to 0.
            int y = NbtUtil.getInt(data, "SpawnY", Integer.MIN_VALUE); if (y == Integer.MIN_VALUE) return SpawnInfo.NONE;
            return new SpawnInfo(true, NbtUtil.getInt(data, "SpawnX", 0), y, NbtUtil.getInt(data, "SpawnZ", 0), 0f, 0f);
        } catch (Throwable error) { LOGGER.warn("[JamieBingo] Could not read imported level.dat spawn", error); return SpawnInfo.NONE; }
    }

    /**
     * Looks up a child compound by reflection: it tries each public CompoundTag method that takes
     * one String and has "compound" in its name, accepting either a direct CompoundTag or an
     * Optional holding one. Exceptions are ignored, and the first match in getMethods order, which
     * Java leaves unspecified, is returned.
     */
    private static CompoundTag childCompound(CompoundTag parent, String key) {
        if (parent == null) return null;
        for (Method method : CompoundTag.class.getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class || !method.getName().toLowerCase().contains("compound")) continue;
            try { Object value = method.invoke(parent, key); if (value instanceof CompoundTag compound) return compound; if (value instanceof Optional<?> optional && optional.orElse(null) instanceof CompoundTag nestedCompound) return nestedCompound; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Works the same way as childCompound, for int arrays, matching method names containing
     * "intarray".
     */
    private static int[] childIntArray(CompoundTag parent, String key) {
        if (parent == null) return null;
        for (Method method : CompoundTag.class.getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class || !method.getName().toLowerCase().contains("intarray")) continue;
            try { Object value = method.invoke(parent, key); if (value instanceof int[] array) return array; if (value instanceof Optional<?> optional && optional.orElse(null) instanceof int[] nestedArray) return nestedArray; } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Works the same way, for methods with "float" in the name; any returned Number is converted,
     * and the fallback is used when none matches.
     */
    private static float childFloat(CompoundTag parent, String key, float fallback) {
        if (parent == null) return fallback;
        for (Method method : CompoundTag.class.getMethods()) {
            if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class || !method.getName().toLowerCase().contains("float")) continue;
            try { Object value = method.invoke(parent, key); if (value instanceof Number number) return number.floatValue(); if (value instanceof Optional<?> optional && optional.orElse(null) instanceof Number nestedNumber) return nestedNumber.floatValue(); } catch (Throwable ignored) {}
        }
        return fallback;
    }

    /**
     * Carries the display name and spawn from an import to activate.
     */
    public record ImportResult(String name, boolean spawnSet, int spawnX, int spawnY, int spawnZ, float spawnYaw, float spawnPitch) {}
    /**
     * NONE has present false; its y of 64 is what a caller sees if it reads the coordinates
     * anyway.
     */
    private record SpawnInfo(boolean present, int x, int y, int z, float yaw, float pitch) { private static final SpawnInfo NONE = new SpawnInfo(false, 0, 64, 0, 0f, 0f); }
}
