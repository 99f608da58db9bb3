/*
 * Collects view DDL text for VW_CRIT and VW_RPT views, grouped by class id into sets of
 * ClassViewDdl. The class id and view name come from the entry path, and the stream's lines become
 * the DDL body.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.ddlutils.util.Constants;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassViewDdl;

/**
 * Класс для создания справочника объектов типа ViewDdl
 * 
 */
public class ViewDdlReader extends AbstractReader<Set<ClassViewDdl>> {

    @Override
    public void readObject(String entryName, InputStream entryIS) throws JAXBException {
        if (Strings.isNullOrEmpty(entryName)) {
            return;
        }
        // The VW_CRIT/VW_RPT test runs on the whole path, so a matching directory name also
        // qualifies.
        if (entryName.endsWith(ReaderType.VIEW_DDL.getExtention()) && (entryName.contains("VW_CRIT") || entryName.contains("VW_RPT"))) {
            int lastIndex = entryName.lastIndexOf('/');
            String viewName = entryName.substring(lastIndex + 1, entryName.indexOf(ReaderType.VIEW_DDL.getExtention())).toUpperCase();
            // The class id is the parent directory, so "m/Client/VW_CRIT_A" plus the extension
            // gives class "CLIENT" and view "VW_CRIT_A"; a name without '/' makes substring throw.
            String classId = entryName.substring(entryName.substring(0, lastIndex).lastIndexOf('/') + 1, lastIndex).toUpperCase();
            ClassViewDdl classViewDdl = new ClassViewDdl(classId, viewName, entryName);
            // Decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(entryIS));
            String ddl = br.lines().collect(Collectors.joining(Constants.LINE_SEPARATOR));
            // Blank DDL is not stored, yet the entry is still logged as Success.
            if (!ddl.trim().isEmpty()) {
                classViewDdl.setDdl(ddl);
                if (objects.containsKey(classId)) {
                    Set<ClassViewDdl> views = objects.get(classId);
                    if (!views.add(classViewDdl)) {
                        views.remove(classViewDdl);
                        views.add(classViewDdl);
                    }
                    objects.get(classId).add(classViewDdl);
                } else {
                    objects.put(classId, new TreeSet<>(Set.of(classViewDdl)));
                }
            }
            addLog(entryName + " Success");
        }
    }
    
    /**
     * Called from the superclass field initializer before this class's fields are set; the outer
     * map here is unordered, while each class's set stays sorted.
     */
    @Override
    protected Map<String, Set<ClassViewDdl>> initObjects() {
        return new HashMap<>();
    }


}
