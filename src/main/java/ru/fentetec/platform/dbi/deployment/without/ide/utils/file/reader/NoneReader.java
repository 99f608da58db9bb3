/*
 * Accepts any entry, stores nothing and never reports objects for deployment.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

public class NoneReader extends AbstractReader {

    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        // DEFAULT BEHAVE - DO NOTHING.
    }

    /**
     * Returning false keeps this reader from counting toward deployable objects.
     */
    @Override
    public boolean hasObjectsForDeploy() {
        return false;
    }

}
