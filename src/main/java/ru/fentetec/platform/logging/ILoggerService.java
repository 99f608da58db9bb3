package ru.fentetec.platform.logging;

/**
 * Интерфейс для получения {@link ILogger логгера}, {@link ILogManager менеджера логгирования} и
 * объектов ThreadContext ({@link ITcm} или {@link ITcs})
 */
public interface ILoggerService {

    /**
     * Метод инициализации сервиса логгирования
     */
    default void init() {
    }

    /**
     * Получение логгера по классу
     *
     * @param clazz класс, для который предназначается логгер
     * @return логгер с именем класса
     */
    ILogger getLogger(Class<?> clazz);

    /**
     * Получение логгера по имени
     *
     * @param name имя логгера
     * @return логгер с указанным именем
     */
    ILogger getLogger(String name);

    /**
     * Получение корневого логгера
     *
     * @return корневой логгер
     */
    ILogger getRootLogger();

    /**
     * Получение менеджера логгеров
     *
     * @return менеджер логгеров
     */
    ILogManager getLogManager();

    /**
     * Получение объекта для работы с ThreadContext (Map)
     *
     * @return ThreadContext Map
     */
    ITcm getTCM();

    /**
     * Получение объекта для работы с ThreadContext (Stack)
     *
     * @return ThreadContext Stack
     */
    ITcs getTCS();
}
