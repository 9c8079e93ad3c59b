/*
 * Keeps a local configuration folder in step with a JSON manifest from a server. checkConfigs
 * downloads the manifest to a temporary file, parses it, and turns each entry into a task: a local
 * path, a download URL and an expected SHA-256 digest. The tasks run on a fixed pool of five
 * threads. Each task hashes the existing file and downloads only when the file is missing or its
 * digest differs, writing to a temporary file beside the target, verifying it, then moving it into
 * place. Callers reach the check through getProperty("checkConfigs") as a Runnable, after the
 * constructor has created the folders.
 */
package ru.dortevex.checkconfigs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

/**
 * Проверяет конфигурационные файлы:
 * - берёт список и хэши из серверного JSON (элементы типа file или dir),
 * - локальные файлы лежат в CONFIGS_DIR,
 * - качает только отсутствующие/изменённые (по SHA-256),
 * - сохраняет атомарно,
 * - скачивание идёт параллельно.
 */
public class CheckConfigs implements IModule {
    /**
     * Read once at class load, so every path below is fixed for the life of the process.
     */
    private static final String APPDATA     = System.getenv("APPDATA");
    // Пути
    private static final File LAUNCHER_DIR = new File(APPDATA, ".bocchicraft/bclauncher");
    private static final File CONFIGS_DIR  = new File(APPDATA, ".bocchicraft/config");
    /**
     * Holds the manifest only between download and parse; checkConfigs deletes it in its finally
     * block whether parsing succeeded or not.
     */
    private static final File TMP_JSON     = new File(LAUNCHER_DIR, "configs-tmp.json");

    // Сервер (адрес из свойства checkconfigs.server, по умолчанию — основной хост)
    private static final String SERVER_URL       = System.getProperty("checkconfigs.server", "https://ftp.configs-host.example/");
    private static final String SERVER_JSON_URL      = SERVER_URL + "json/configs.json";
    private static final String SERVER_CONFIGS_BASE_URL = SERVER_URL + "configs/";
    /**
     * Parsed once so buildConfigUrl can resolve relative paths against it; a malformed property
     * value makes URI.create throw during class initialisation.
     */
    private static final URI    SERVER_CONFIGS_BASE_URI = URI.create(SERVER_CONFIGS_BASE_URL);

    private static final Gson GSON = new Gson();
    /**
     * At most five files are hashed or downloaded at the same time.
     */
    private static final int THREAD_POOL_SIZE = 5;

    // Таймауты HTTP
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * The read timeout limits each blocking read, not the whole download, so a slow but steady
     * transfer can take longer than 30 seconds.
     */
    private static final int READ_TIMEOUT_MS    = 30_000;

    /**
     * A failure to create a folder is only logged; later writes into it then fail per task and are
     * logged there.
     */
    public CheckConfigs() {
        if (!LAUNCHER_DIR.exists() && !LAUNCHER_DIR.mkdirs()) {
            Logger.warn("Не удалось создать директорию: " + LAUNCHER_DIR.getAbsolutePath());
        }
        if (!CONFIGS_DIR.exists() && !CONFIGS_DIR.mkdirs()) {
            Logger.warn("Не удалось создать директорию: " + CONFIGS_DIR.getAbsolutePath());
        }
    }

    @Override
    public void init() {
        Logger.info("CheckConfigs: инициализация");
    }

    @Override
    public String getName() {
        return "CheckConfigs";
    }

    @Override
    public Object getProperty(String key) {
        // This is the only key this module answers; any other key gets null. Returning a method
        // reference lets the caller choose when and on which thread the check runs.
        if ("checkConfigs".equals(key)) {
            return (Runnable) this::checkConfigs;
        }
        return null;
    }

    public void checkConfigs() {
        Logger.info("[CheckConfigs] Начинается проверка конфигурационных файлов");
        // Any failure here, including a manifest download error, a parse error or an interrupt
        // while waiting for tasks, is caught below and logged with its message only, so the check
        // never throws to its caller.
        try {
            // Скачиваем JSON со списком конфигов
            downloadFile(SERVER_JSON_URL, TMP_JSON);
            JsonObject serverJson;
            try (FileReader reader = new FileReader(TMP_JSON)) {
                serverJson = GSON.fromJson(reader, JsonObject.class);
            }
            if (serverJson == null || serverJson.entrySet().isEmpty()) {
                Logger.warn("[CheckConfigs] Серверный JSON не содержит данных");
                return;
            }
            List<ConfigTask> tasks = buildTasksFromManifest(serverJson);
            executeSelectiveDownloadTasks(tasks);
            Logger.info("[CheckConfigs] Проверка конфигурационных файлов завершена");
        } catch (Exception e) {
            Logger.error("Ошибка CheckConfigs: " + e.getMessage());
        } finally {
            // Runs on the early return as well, so the manifest file never outlives a check.
            if (TMP_JSON.exists() && !TMP_JSON.delete()) {
                Logger.warn("Не удалось удалить временный JSON: " + TMP_JSON.getAbsolutePath());
            }
        }
    }

    /**
     * An immutable record passed from manifest parsing to a worker thread; expectedSha is kept
     * exactly as the manifest gives it and compared case-insensitively.
     */
    private static class ConfigTask {
        final File localFile;
        final String url;
        final String expectedSha;

        ConfigTask(File localFile, String url, String expectedSha) {
            this.localFile = localFile;
            this.url = url;
            this.expectedSha = expectedSha;
        }
    }

    /**
     * Собираем задачи из серверного JSON.
     * Каждый элемент корня — объект с типом "file" (по умолчанию) или "dir".
     */
    private List<ConfigTask> buildTasksFromManifest(JsonObject serverJson) throws URISyntaxException {
        List<ConfigTask> tasks = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : serverJson.entrySet()) {
            String rootName = entry.getKey();
            if (!entry.getValue().isJsonObject()) {
                Logger.warn("[CheckConfigs] Пропущен элемент: " + rootName);
                continue;
            }
            JsonObject obj = entry.getValue().getAsJsonObject();
            // A missing type means "file", and trimming and lower-casing let values such as " DIR"
            // match the cases below.
            String type = obj.has("type") ? obj.get("type").getAsString().trim().toLowerCase(Locale.ROOT) : "file";
            switch (type) {
                case "file":
                    // Формат сервера: { "sha256": "..." }
                    if (!obj.has("sha256")) {
                        Logger.warn("[CheckConfigs] Пропущен файл без sha256: " + rootName);
                        continue;
                    }
                    String sha = obj.get("sha256").getAsString().trim();
                    // An empty digest skips the entry without a log line.
                    if (sha.isEmpty()) continue;

                    // The manifest key is used as a relative path, so a key such as "mods/a.cfg"
                    // lands in a subfolder of CONFIGS_DIR.
                    File local = new File(CONFIGS_DIR, rootName);
                    // Canonical paths resolve "..", so a key such as "../x" that would leave the
                    // folder never becomes a task.
                    if (!isInsideConfigsDir(local)) {
                        Logger.warn("[CheckConfigs] Пропущен файл вне директории конфигов: " + rootName);
                        continue;
                    }
                    // The URL comes from the same key, so the local layout mirrors the server's:
                    // "mods/a.cfg" maps to the base URL plus "configs/mods/a.cfg".
                    String url = buildConfigUrl(rootName);
                    tasks.add(new ConfigTask(local, url, sha));
                    continue;
                case "dir":
                    // Формат сервера: { "files": { "sub1.cfg": {"sha256": ...}, ... } }
                    if (obj.has("files") && obj.get("files").isJsonObject()) {
                        JsonObject filesObj = obj.getAsJsonObject("files");
                        for (Map.Entry<String, JsonElement> fe : filesObj.entrySet()) {
                            String relPath = fe.getKey();
                            if (!fe.getValue().isJsonObject()) {
                                Logger.warn("[CheckConfigs] Пропущен файл в директории " + rootName + ": " + relPath);
                                continue;
                            }
                            JsonObject fileMeta = fe.getValue().getAsJsonObject();
                            if (!fileMeta.has("sha256")) {
                                Logger.warn("[CheckConfigs] Пропущен файл без sha256 в директории " + rootName + ": " + relPath);
                                continue;
                            }
                            String shaChild = fileMeta.get("sha256").getAsString().trim();
                            if (shaChild.isEmpty()) continue;

                            // Children sit under a folder named by the root key; root "shaders"
                            // with "x/y.txt" gives CONFIGS_DIR/shaders/x/y.txt and the URL path
                            // configs/shaders/x/y.txt.
                            File localChild = new File(new File(CONFIGS_DIR, rootName), relPath);
                            if (!isInsideConfigsDir(localChild)) {
                                Logger.warn("[CheckConfigs] Пропущен файл вне директории конфигов в директории " + rootName + ": " + relPath);
                                continue;
                            }
                            String urlChild = buildConfigUrl(rootName, relPath);
                            tasks.add(new ConfigTask(localChild, urlChild, shaChild));
                        }
                    } else {
                        // A "dir" entry whose "files" member is missing or is not an object yields
                        // no tasks.
                        Logger.warn("[CheckConfigs] Пропущена пустая директория: " + rootName);
                    }
                    continue;
                default:
                    Logger.warn("[CheckConfigs] Неизвестный тип для " + rootName + ": " + type);
            }
        }
        return tasks;
    }

    /**
     * Blocks the caller until every task has finished.
     */
    private void executeSelectiveDownloadTasks(List<ConfigTask> tasks) throws InterruptedException {
        if (tasks.isEmpty()) {
            Logger.info("[CheckConfigs] Задач нет — всё актуально, либо серверный JSON пустой");
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        List<Future<?>> futures = new ArrayList<>(tasks.size());
        for (ConfigTask task : tasks) {
            // Each task catches and logs its own exceptions with the file path, so one bad file
            // never stops the others.
            futures.add(executor.submit(() -> {
                try {
                    boolean needDownload;
                    // A directory at the target path counts as missing; downloadFileAtomic removes
                    // it before the move.
                    if (task.localFile.exists() && task.localFile.isFile()) {
                        String localSha = sha256(task.localFile);
                        // sha256 returns lowercase hex, and ignoring case lets the manifest use
                        // uppercase digests.
                        if (!localSha.equalsIgnoreCase(task.expectedSha)) {
                            Logger.info("[CheckConfigs] Отличается, обновляем: " + task.localFile.getPath());
                            needDownload = true;
                        } else {
                            Logger.info("[CheckConfigs] Пропускаем: " + task.localFile.getPath());
                            needDownload = false;
                        }
                    } else {
                        Logger.info("[CheckConfigs] Отсутствует: " + task.localFile.getPath());
                        needDownload = true;
                    }
                    if (needDownload) {
                        ensureParentDirs(task.localFile);
                        downloadFileAtomic(task.url, task.localFile, task.expectedSha);
                    }
                } catch (Exception e) {
                    Logger.error("[CheckConfigs] Ошибка обработки " + task.localFile.getPath() + ": " + e.getMessage());
                }
            }));
        }
        // get blocks on each future in submission order, so once this loop ends every task has
        // run.
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                Logger.error("[CheckConfigs] Ошибка потока: " + e.getMessage());
            }
        }
        // All futures are done by now, so awaitTermination normally returns at once and the
        // ten-minute limit is only a backstop.
        executor.shutdown();
        if (!executor.awaitTermination(10, TimeUnit.MINUTES)) {
            Logger.warn("[CheckConfigs] Не все задачи завершились за 10 минут, принудительное завершение");
            executor.shutdownNow();
        }
    }

    // ----------------- Вспомогательные методы -----------------

    /**
     * Строим URL из SERVER_CONFIGS_BASE_URI и кусков пути (с учётом слэшей,
     * недопустимые в URI символы кодируются).
     */
    private static String buildConfigUrl(String... parts) throws URISyntaxException {
        // joinPath first normalises the pieces; ("\\mods\\", "a b.cfg") becomes "mods/a b.cfg".
        String rel = joinPath(parts);
        // The multi-argument URI constructor quotes characters illegal in a path, and resolve
        // appends to a base ending in "configs/", so "mods/a b.cfg" gives
        // ".../configs/mods/a%20b.cfg". toASCIIString also percent-encodes non-ASCII letters.
        return SERVER_CONFIGS_BASE_URI.resolve(new URI(null, null, rel, null)).toASCIIString();
    }

    /** Склеивает части пути с единичным слэшем между ними. */
    private static String joinPath(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            // Backslashes become forward slashes so Windows-style keys still produce URL
            // separators.
            String p = part.replace("\\", "/");
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(p);
        }
        return sb.toString();
    }

    /** Проверяет, что файл находится внутри CONFIGS_DIR. */
    private static boolean isInsideConfigsDir(File file) {
        try {
            Path base = CONFIGS_DIR.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            // Equality with the base is rejected too, so a key such as "." cannot target the
            // config folder itself. An IOException while resolving paths counts as outside.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A failed mkdirs is only logged; the createTempFile call that follows then fails and the task
     * logs that error.
     */
    private void ensureParentDirs(File destFile) {
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Logger.warn("[CheckConfigs] Не удалось создать директорию: " + parent.getAbsolutePath());
        }
    }

    /**
     * Скачиваем во временный файл, сверяем SHA-256 и атомарно подменяем конечный.
     */
    private void downloadFileAtomic(String urlStr, File destFile, String expectedSha) throws Exception {
        Logger.info("[CheckConfigs] Скачиваем: " + urlStr);
        File parent = destFile.getParentFile();
        // Tasks are always built under CONFIGS_DIR, so the parent is normally present and this is
        // only a fallback.
        if (parent == null) parent = CONFIGS_DIR;

        // The temporary file sits in the target's own folder so the move stays on one file system,
        // which an atomic rename needs. createTempFile picks a unique name, so parallel tasks in
        // one folder do not collide.
        File tmp = File.createTempFile(destFile.getName() + ".tmp", ".part", parent);
        try {
            downloadFile(urlStr, tmp);
            // Checking before the move means a bad or truncated download leaves the existing file
            // untouched.
            if (!sha256(tmp).equalsIgnoreCase(expectedSha)) {
                throw new IOException("SHA-256 скачанного файла не совпадает: " + urlStr);
            }
            // A directory at the target cannot be replaced by a file move, so it is deleted first.
            if (destFile.isDirectory()) {
                deleteRecursively(destFile);
            }
            // Атомарная замена, если ФС поддерживает
            Path src = tmp.toPath();
            Path dst = destFile.toPath();
            try {
                // With ATOMIC_MOVE, other readers see either the old content or the new, never a
                // partial file.
                Files.move(src, dst,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ex) {
                // fallback — обычное перемещение
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this only cleans up after a
            // failure.
            if (tmp.exists() && !tmp.delete()) {
                Logger.warn("[CheckConfigs] Не удалось удалить временный файл: " + tmp.getAbsolutePath());
            }
        }
    }

    /**
     * Скачивание по URL -> файл.
     */
    private void downloadFile(String urlStr, File dest) throws IOException {
        // A directory in the way would stop the output stream from opening a file at this path.
        if (dest.exists() && dest.isDirectory()) {
            deleteRecursively(dest);
        }
        // URI.create throws on a malformed address; callers catch that through their generic
        // Exception handlers.
        URLConnection c = URI.create(urlStr).toURL().openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        // Resources open in order, so if getInputStream fails the destination is never opened.
        // TRUNCATE_EXISTING stops a shorter new body from leaving an old tail.
        try (InputStream in = c.getInputStream();
             OutputStream out = Files.newOutputStream(dest.toPath(),
                     StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // Copying in 8 KiB chunks keeps memory use constant whatever the file size.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Считаем SHA-256 локального файла.
     */
    private String sha256(File file) throws Exception {
        // Reads the file in 8 KiB chunks and returns 64 lowercase hex characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder(hash.length * 2);
        // Each byte becomes two lowercase hex digits, negative bytes included; for example -1
        // becomes "ff".
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Удаляет файл или директорию рекурсивно (если вдруг мы получили папку там, где ожидался файл).
     */
    private void deleteRecursively(File fileOrDir) {
        // Children go first because File.delete fails on a non-empty directory. If listFiles
        // returns null, the delete below fails and is logged.
        if (fileOrDir.isDirectory()) {
            File[] children = fileOrDir.listFiles();
            if (children != null) {
                for (File f : children) deleteRecursively(f);
            }
        }
        if (fileOrDir.exists() && !fileOrDir.delete()) {
            Logger.warn("[CheckConfigs] Не удалось удалить: " + fileOrDir.getAbsolutePath());
        }
    }
}
