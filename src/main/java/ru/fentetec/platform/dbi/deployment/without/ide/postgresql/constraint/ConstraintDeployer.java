/*
 * Loads check-constraint definitions, keyed by class id, from the file worker and turns them into
 * CheckConstraint objects on model tables. fillConstraints must run before
 * saveInfoCheckConstraints or getCountConstraints, since both read the map it fills. A failed read
 * is logged, not thrown, and leaves the map as it was. In conditions, column names that contain
 * '#' are wrapped in double quotes. getCountConstraints gives the expected number of constraints,
 * taken either from the loaded files or from package information.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.constraint;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.CheckConstraint;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.ElementPck;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassConstraint;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Класс для работы с xml-файлами проверочных ограничений
 */
public class ConstraintDeployer {
    private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(ConstraintDeployer.class);

    /**
     * Список проверок
     */
    private final SortedMap<String, Set<ClassConstraint>> classConstraints = Maps.newTreeMap();

    /**
     * Заполняет проверки из файлов проверочных ограничений.
     *
     * @param fileWorker объект для работы с файлами
     */
    public void fillConstraints(IFileWorker fileWorker) {
        deploymentLogger.step(Messages.getString("ReadXmlFilesConstraints"));

        try {
            // Any exception from the file worker is caught, so reading stops quietly and only an
            // error line marks the failure.
            classConstraints.putAll(fileWorker.getAllConstraints());
        } catch (Exception e) {
            deploymentLogger.error(IFileWorker.RESOURCE_PATH_CONSTRAINTS + " Fail: " + e.getMessage());
        }
    }

    /**
     * Сохранение информации о check-Constraints в объект таблицы.
     *
     * @param hibernateClass информация об энтити
     * @param table          обновляемая таблица
     */
    public void saveInfoCheckConstraints(HibernateClass hibernateClass, Table table, List<ValidateConstraints> validateConstraints) {
        String classId = DeployerUtils.getMetaValue(hibernateClass, "class-id");
        // A class with no constraint set under its class-id gets nothing added to its table.
        Set<ClassConstraint> constraints = classConstraints.get(classId);
        if (null == constraints) return;

        for (ClassConstraint classConstraint : constraints) {
            CheckConstraint checkConstraint = new CheckConstraint();
            checkConstraint.setName(classConstraint.getName());
            // Every constraint of the class gets the same not-valid flag, taken from the APP
            // group.
            checkConstraint.setNotValid(ValidateConstraints.APP.isNotValid(validateConstraints));
            String condition = classConstraint.getCondition();
            // Example: with a column a#b, the condition a#b > 0 becomes "a#b" > 0. The \b after
            // the name keeps a#bc from being matched as a#b.
            if (condition.contains("#")) {
                for (Column column : table.getColumns()) {
                    if (column.getName().contains("#") && condition.contains(column.getName())) {
                        Pattern pattern = Pattern.compile(column.getName() + "\\b");
                        Matcher matcher = pattern.matcher(condition);
                        condition = matcher.replaceAll("\"" + column.getName() + "\"");
                    }
                }
            }
            checkConstraint.setCondition(condition);
            table.addCheckConstraint(checkConstraint);
        }
    }

    public void clear() {
        classConstraints.clear();
    }

    public int getCountConstraints(Map<String, PckObject> infoFromPck,
                                   Map<String, HibernateClass> mappingsOneLevel) {
        int count = 0;

        // With no package information, the count is the size of each constraint set whose class
        // id, prefixed with "Z#", is a mapping key. For example, mapped ids holding 2 and 3
        // constraints give 5. Otherwise only package constraint elements marked deployed are
        // counted.
        if (infoFromPck.isEmpty()) {
            for (Map.Entry<String, Set<ClassConstraint>> entry : classConstraints.entrySet()) {
                if (mappingsOneLevel.containsKey("Z#" + entry.getKey())) {
                    count += entry.getValue().size();
                }
            }
        } else {
            for (PckObject object : infoFromPck.values()) {
                for (ElementPck element : object.getConstraints()) {
                    if (element.isDeployed()) {
                        count += 1;
                    }
                }
            }
        }
        return count;
    }
}
