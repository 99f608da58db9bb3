/*
 * Parses nested table XML entries and stores each under "Z#" plus its target class id, so target
 * "ABC" gives key "Z#ABC".
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedTable;

public class NestedTypeReader extends AbstractReader<ClassNestedTable> {

    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        if (Strings.isNullOrEmpty(entryName)) {
            return;
        }
        // Entries with other endings are ignored.
        if (entryName.endsWith(ReaderType.NESTED_TABLE.getExtention())) {
            ClassNestedTable metaClassNested = readXml(entryIS, ClassNestedTable.class);
            String classId = "Z#" + metaClassNested.getTargetClassId();
            // A second table for the same target replaces the first.
            objects.put(classId, metaClassNested);
            addLog(entryName + " Success");
        }
    }
}
