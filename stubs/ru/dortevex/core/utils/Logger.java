package ru.dortevex.core.utils;

/**
 * Стенд: логгер из ядра лаунчера (ядра нет в этом репозитории).
 * Пишет строки в консоль с уровнем.
 */
public final class Logger {
    private Logger() {
    }

    public static void info(String message) {
        System.out.println("[INFO] " + message);
    }

    public static void warn(String message) {
        System.out.println("[WARN] " + message);
    }

    public static void error(String message) {
        System.err.println("[ERROR] " + message);
    }
}
