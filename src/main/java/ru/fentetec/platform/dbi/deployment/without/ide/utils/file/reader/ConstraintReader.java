/*
 * Parses constraint XML entries and groups them by class id, so each class holds a sorted set of
 * its constraints in the inherited objects map.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassConstraint;

public class ConstraintReader extends AbstractReader<SortedSet<ClassConstraint>> {
    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        if (Strings.isNullOrEmpty(entryName)) {
            return;
        }
        // Entries with any other ending are ignored silently and get no log line.
        if (entryName.endsWith(ReaderType.CONSTRAINT.getExtention())) {
            ClassConstraint classConstraint = readXml(entryIS, ClassConstraint.class);
            String classId = classConstraint.getClassId();
            if (objects.containsKey(classId)) {
                Set<ClassConstraint> constraints = objects.get(classId);
                // The TreeSet decides duplicates by its ordering, so when an equal constraint is
                // already present, remove-then-add replaces it with the instance read last.
                if (!constraints.add(classConstraint)) {
                    constraints.remove(classConstraint);
                    constraints.add(classConstraint);
                }
            } else {
                objects.put(classId, new TreeSet<>(Set.of(classConstraint)));
            }
            addLog(entryName + " Success");
        }
    }
}
