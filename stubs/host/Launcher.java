package host;

import ru.dortevex.checkconfigs.CheckConfigs;
import ru.dortevex.core.api.IModule;
import ru.dortevex.core.utils.Logger;

/**
 * Стенд: часть лаунчера, которая загружает модуль (самого лаунчера нет в этом репозитории).
 * Создаёт CheckConfigs, вызывает init(), пишет имя модуля и запускает проверку конфигов.
 */
public class Launcher {
    public static void main(String[] args) {
        IModule module = new CheckConfigs();
        module.init();
        Logger.info("Загружен модуль: " + module.getName());
        ((Runnable) module.getProperty("checkConfigs")).run();
    }
}
