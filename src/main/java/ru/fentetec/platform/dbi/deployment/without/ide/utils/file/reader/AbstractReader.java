package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

/**
 * Абстрактный reader, предоставляет функционал по выводу логов во время
 * чтения объектов
 */
public abstract class AbstractReader<T> implements IReader<T> {

    private final List<String> logList = new LinkedList<>();
    /**
     * Filled through the overridable initObjects during field initialization. An override
     * therefore runs before subclass fields are set and must not use them.
     */
    protected final Map<String, T> objects = initObjects();


    @Override
    public void addLog(String msg) {
        logList.add(msg);
    }

    @Override
    public Map<String, T> getObjects() {
        // Every call writes the accumulated log again, so a second call logs each entry twice.
        printLog();
        return objects;
    }

    /**
     * Инициализация соответствий
     * @return пустой TreeMap
     */
    protected Map<String, T> initObjects() {
        return new TreeMap<>();
    }

    /**
     * Проверка на то, что обработанные объекты существуют
     */
    @Override
    public boolean hasObjectsForDeploy() {
        return !objects.isEmpty();
    }

    private void printLog() {
        // print reading objects
        logList.forEach(deploymentLogger::info);
        deploymentLogger.info(String.format(Messages.getString("FillHbmMappingSuccess"), logList.size()));
    }
}
