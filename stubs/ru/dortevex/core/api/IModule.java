package ru.dortevex.core.api;

/**
 * Стенд: интерфейс модуля из ядра лаунчера (ядра нет в этом репозитории).
 * Только те методы, которые вызывает CheckConfigs.
 */
public interface IModule {
    void init();

    String getName();

    Object getProperty(String key);
}
