/*
 * Copies the main attributes of a manifest stream into the objects map as attribute name to value,
 * and a later read overwrites an earlier value under the same name.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;

public class ManifestReader extends AbstractReader<String> {
    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        try {
            Manifest manifest = new Manifest(entryIS);

            for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
                String key = entry.getKey().toString();
                String attr = entry.getValue().toString();
                // Attributes that fail the check are dropped; for example, Date-Time-Gen-Java with
                // value "2" is not stored.
                if (isValid(key, attr)) {
                    objects.put(key, attr);
                }
            }
        } catch (IOException e) {
            // The IOException is only logged, so the caller's reading goes on, and this stream
            // adds no attributes.
            String error = String.format(Messages.getString("ManifestReadingError"),
                    entryName, e.getLocalizedMessage());
            deploymentLogger.error(error);
        }
    }

    /**
     * Overridden to return the map without printing the read log or its count.
     */
    @Override
    public Map<String, String> getObjects() {
        return objects;
    }

    /**
     * Проверка, является ли значение атрибута валидным
     */
    private boolean isValid(String key, String val) {
        if (key.equals("Date-Time-Gen-Java")) {
            return val.equals("0") || val.equals("1");
        }
        // Остальные атрибуты не проверяются
        return true;
    }

    @Override
    public boolean hasObjectsForDeploy() {
        return false;
    }
}
