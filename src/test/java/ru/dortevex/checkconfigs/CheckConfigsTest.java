/*
 * Runs the CheckConfigs module the way the launcher does, against a local HTTP host that serves a
 * temporary folder, then checks what ends up in the config folder under APPDATA. Each test writes
 * files under configs/ on the host and gets their SHA-256 back. It then writes a manifest at
 * json/configs.json, keyed by names relative to the config folder, calls runCheck and inspects the
 * local files. The host and its address are set up once per class, and before each test both the
 * host folder and the whole .bocchicraft folder are deleted.
 */
package ru.dortevex.checkconfigs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ConfigsServer;
import ru.dortevex.core.api.IModule;

/**
 * Модуль запускается так же, как его запускает лаунчер, против стенда хоста конфигов.
 */
class CheckConfigsTest {
    /**
     * When APPDATA is unset, File treats the null parent as absent, so this becomes .bocchicraft
     * relative to the working directory.
     */
    private static final File APPDATA_DIR = new File(System.getenv("APPDATA"), ".bocchicraft");
    private static final Path CONFIGS = new File(APPDATA_DIR, "config").toPath();
    /**
     * After any run, the test expects no leftover manifest copy at this path.
     */
    private static final Path TMP_JSON = new File(APPDATA_DIR, "bclauncher/configs-tmp.json").toPath();

    /**
     * clean deletes this folder entirely and write recreates it, so the host answers 404 to
     * everything until a test serves a file.
     */
    private static Path host;
    private static HttpServer server;

    @BeforeAll
    static void startHost() throws IOException {
        host = Files.createTempDirectory("configs-host");
        // Port 0 lets the system pick a free port, and the real one is read back from the bound
        // address.
        server = ConfigsServer.start(host, 0);
        System.setProperty("checkconfigs.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stopHost() {
        server.stop(0);
    }

    @BeforeEach
    void clean() throws IOException {
        // This deletes the real .bocchicraft folder under APPDATA, not a copy, so every test
        // starts with no config folder and no temp manifest.
        deleteTree(host);
        deleteTree(APPDATA_DIR.toPath());
    }

    @Test
    void downloadsMissingAndChangedConfigsAndKeepsMatchingOnes() throws Exception {
        // имя короче трёх символов: временный файл всё равно должен создаться
        String top = serve("configs/op", "fov=90");
        String nested = serve("configs/shaders/sub/main.cfg", "quality=high");
        String changed = serve("configs/changed.txt", "new");
        String same = serve("configs/same.txt", "same");
        // пробел недопустим в URI: адрес должен закодироваться, а не сорвать всю проверку
        String spaced = serve("configs/key binds.txt", "keys=1");
        // An entry without a type is a file. A dir entry holds a files map whose keys are relative
        // to that directory, so sub/main.cfg lands at shaders/sub/main.cfg.
        manifest("{\"op\": {\"sha256\": \"" + top + "\"},"
                + "\"changed.txt\": {\"sha256\": \"" + changed + "\"},"
                + "\"key binds.txt\": {\"sha256\": \"" + spaced + "\"},"
                + "\"same.txt\": {\"type\": \"file\", \"sha256\": \"" + same + "\"},"
                + "\"shaders\": {\"type\": \"dir\", \"files\": {\"sub/main.cfg\": {\"sha256\": \"" + nested + "\"}}}}");
        // The local content differs from the served one, so the hashes mismatch and the file must
        // be replaced.
        write(CONFIGS.resolve("changed.txt"), "old");
        Path sameFile = write(CONFIGS.resolve("same.txt"), "same");
        // This sets a fixed old timestamp; if the matching file were rewritten, its modification
        // time would change and the check below would fail.
        sameFile.toFile().setLastModified(1_000_000_000_000L);

        runCheck();

        assertEquals("fov=90", Files.readString(CONFIGS.resolve("op")));
        assertEquals("quality=high", Files.readString(CONFIGS.resolve("shaders/sub/main.cfg")));
        assertEquals("new", Files.readString(CONFIGS.resolve("changed.txt")));
        assertEquals("keys=1", Files.readString(CONFIGS.resolve("key binds.txt")));
        assertEquals(1_000_000_000_000L, sameFile.toFile().lastModified());
        assertFalse(Files.exists(TMP_JSON));
    }

    @Test
    void skipsBadEntriesWhileGoodOnesUpdate() throws Exception {
        String good = serve("configs/good.txt", "good");
        // It is served at the host root, outside configs/, so a path that escapes the folder would
        // still find something to fetch.
        String outside = serve("outside.txt", "outside");
        // These serve content that hashes to outside, so weird.txt passes the hash check and only
        // its link type can reject it. empty.txt and nosha.txt would also be fetchable if a
        // missing or empty hash were ignored.
        serve("configs/weird.txt", "outside");
        serve("configs/empty.txt", "outside");
        serve("configs/nosha.txt", "outside");
        // Every entry but good.txt is malformed: a non-object value, a missing or empty sha256, an
        // unknown type, a path leaving the config folder, a dir without files, and a dir whose
        // files hold an escaping path and a non-object.
        manifest("{\"notObject\": 5,"
                + "\"nosha.txt\": {},"
                + "\"empty.txt\": {\"sha256\": \"\"},"
                + "\"weird.txt\": {\"type\": \"link\", \"sha256\": \"" + outside + "\"},"
                + "\"../outside.txt\": {\"sha256\": \"" + outside + "\"},"
                + "\"nofiles\": {\"type\": \"dir\"},"
                + "\"mods\": {\"type\": \"dir\", \"files\": {\"../../outside.txt\": {\"sha256\": \"" + outside + "\"}, \"bad\": 1}},"
                + "\"good.txt\": {\"sha256\": \"" + good + "\"}}");
        // папка уже есть локально, иначе выход за её пределы не дошёл бы до записи
        Files.createDirectories(CONFIGS.resolve("mods"));

        runCheck();

        assertEquals("good", Files.readString(CONFIGS.resolve("good.txt")));
        // A count of 1 means nothing but good.txt exists anywhere under config, including mods.
        assertEquals(1, countFiles(CONFIGS));
        // Both ../outside.txt from config and ../../outside.txt from config/mods resolve to this
        // file.
        assertFalse(Files.exists(APPDATA_DIR.toPath().resolve("outside.txt")));
    }

    @Test
    void emptyManifestOrMissingManifestWritesNothing() throws Exception {
        // This file is served but absent from the manifest, so it must not be fetched.
        serve("configs/a.txt", "a");
        manifest("{}");
        runCheck();
        assertEquals(0, countFiles(CONFIGS));
        assertFalse(Files.exists(TMP_JSON));

        // With the manifest gone, the host answers 404 for it, and the run must still write
        // nothing and leave no temp copy.
        Files.delete(host.resolve("json/configs.json"));
        runCheck();
        assertEquals(0, countFiles(CONFIGS));
        assertFalse(Files.exists(TMP_JSON));
    }

    /**
     * Same steps as the launcher: construct, init, then run the Runnable stored under
     * checkConfigs; a property of another type fails with ClassCastException.
     */
    private static void runCheck() {
        IModule module = new CheckConfigs();
        module.init();
        ((Runnable) module.getProperty("checkConfigs")).run();
    }

    private static String serve(String path, String content) throws Exception {
        write(host.resolve(path), content);
        // This returns the lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(hash);
    }

    private static void manifest(String json) throws IOException {
        write(host.resolve("json/configs.json"), json);
    }

    private static Path write(Path file, String content) throws IOException {
        // Missing parent folders are created and an existing file is overwritten, which is also
        // how the host folder comes back after clean.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** Сколько обычных файлов лежит в папке (вместе с вложенными). */
    private static long countFiles(Path dir) throws IOException {
        // Files.walk throws NoSuchFileException when dir is missing, so a zero count also needs
        // the folder to exist.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile).count();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // A child path compares greater than its parent, so reverse order deletes contents
            // before their folder. toList collects the paths first, so deleting does not disturb
            // the walk.
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(p);
        }
    }
}
