/*
 * Parses a mapping XML entry and stores its class under the uppercased file name without the
 * extension, skipping classes whose meta value "kernel" is "1".
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateMapping;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;

public class TBPReader extends AbstractReader<HibernateClass> {

    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        if (Strings.isNullOrEmpty(entryName)) {
            return;
        }
        // Takes the part after the last '/'; a name ending in '/' yields an empty string and is
        // skipped.
        String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
        if (fileName.isEmpty()) {
            return;
        }
        // The extension is not checked before parsing, so any entry with a non-empty file name is
        // read as XML.
        HibernateMapping hibernateMapping = readXml(entryIS, HibernateMapping.class);
        if (hibernateMapping == null) {
            return;
        }
        if (hibernateMapping.getHbmClass() != null && !"1".equals(DeployerUtils.getMetaValue(hibernateMapping.getHbmClass(),
                "kernel"))) {
            // The name is cut at the first occurrence of the extension, so "Client" plus the
            // extension gives "CLIENT"; a name without the extension makes substring throw
            // StringIndexOutOfBoundsException.
            String name = fileName.substring(0, fileName.indexOf(ReaderType.TBP.getExtention())).toUpperCase();
            HibernateClass hibernateClass = hibernateMapping.getHbmClass();
            objects.put(name, hibernateClass);
            addLog(entryName + " Success");
        }
    }
}
