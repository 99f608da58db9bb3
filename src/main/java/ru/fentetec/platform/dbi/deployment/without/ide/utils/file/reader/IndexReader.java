/*
 * Parses index XML entries into the inherited objects map, keyed by class id, with each value a
 * sorted set of that class's indexes.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassIndex;

public class IndexReader extends AbstractReader<SortedSet<ClassIndex>> {

    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        if (Strings.isNullOrEmpty(entryName)) {
            return;
        }
        // Only names ending with the index extension are parsed; other entries are skipped without
        // a log entry.
        if (entryName.endsWith(ReaderType.INDEX.getExtention())) {
            ClassIndex index = readXml(entryIS, ClassIndex.class);
            String classId = index.getClassId();

            if (objects.containsKey(classId)) {
                Set<ClassIndex> indexes = objects.get(classId);
                // An index equal under the set's ordering is swapped out, so the last one read for
                // a class replaces earlier equal ones.
                if (!indexes.add(index)) {
                    indexes.remove(index);
                    indexes.add(index);
                }
                objects.get(classId).add(index);
            } else {
                objects.put(classId, new TreeSet<>(Set.of(index)));
            }
            addLog(entryName + " Success");
        }
    }
}
