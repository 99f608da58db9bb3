package ru.fentetec.platform.logging;

import ru.fentetec.platform.logging.internal.ServiceUtils;

/**
 * Класс для получения {@link ILogger логгеров} по классу или имени, {@link ILogManager менеджера логгеров} и
 * объектов для работы с ThreadContext стеком/мапой
 */
public class Logger {

    private static final String NO_SERVICE_IMPLEMENTATION = "Error: No one " + ILoggerService.class.getCanonicalName() + " found!";
    private static final String IMPLEMENTATION_DISABLED = "Error: Logging and Logging Thread Context disabled!";

    /**
     * Resolved once, when the class is first loaded. A null result means no implementation was
     * found, and every accessor below checks for it.
     */
    private static ILoggerService loggerService = ServiceUtils.lookup(ILoggerService.class, null, false);

    /**
     * Метод инициализации сервиса логгирования.
     */
    public static void init() {
        // With no service, init only reports the error and returns instead of throwing.
        if (loggerService == null) {
            error();
            return;
        }
        loggerService.init();
    }

    /**
     * Получение логгера по классу
     *
     * @param clazz класс, для которого предназначается логгер
     * @return логгер с именем класса
     */
    public static ILogger getLogger(Class<?> clazz) {
        if (loggerService == null) {
            error();
            // Without a service, each call prints the error again and returns a new no-op object,
            // so callers never receive null and need no check of their own.
            return new NullLogger();
        }
        return loggerService.getLogger(clazz);
    }

    /**
     * Получение логгера по имени
     *
     * @param name имя логгера
     * @return логгер с указанным именем
     */
    public static ILogger getLogger(String name) {
        if (loggerService == null) {
            error();
            return new NullLogger();
        }
        return loggerService.getLogger(name);
    }

    /**
     * Получение корневого логгера
     *
     * @return корневой логгер
     */
    public static ILogger getRootLogger() {
        if (loggerService == null) {
            error();
            return new NullLogger();
        }
        return loggerService.getRootLogger();
    }

    /**
     * Получение менеджера логгеров
     *
     * @return менеджер логгеров
     */
    public static ILogManager getLogManager() {
        if (loggerService == null) {
            error();
            return new NullLogManager();
        }
        return loggerService.getLogManager();
    }

    /**
     * Получение объекта для работы с ThreadContext (Map)
     *
     * @return ThreadContext Map
     */
    public static ITcm getTCM() {
        if (loggerService == null) {
            error();
            return new NullTCM();
        }
        return loggerService.getTCM();
    }

    /**
     * Получение объекта для работы с ThreadContext (Stack)
     *
     * @return ThreadContext Stack
     */
    public static ITcs getTCS() {
        if (loggerService == null) {
            error();
            return new NullTCS();
        }
        return loggerService.getTCS();
    }

    /**
     * Writes straight to System.err because there is no logging service to report through.
     */
    private static void error() {
        System.err.println(NO_SERVICE_IMPLEMENTATION);
        System.err.println(IMPLEMENTATION_DISABLED);
    }
}
