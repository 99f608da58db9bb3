/*
 * Carries the inputs that storage deployment of one Hibernate class needs, held in final fields,
 * and hands them back through getters. The only derived answer is whether a constraint group is
 * created as not valid, which is delegated to that group together with the stored validation list.
 * The maps, the list and the deployer are kept by reference, so every holder of this object shares
 * them with whoever created it.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql;

import java.util.List;
import java.util.Map;

import org.apache.ddlutils.model.Database;
import org.apache.ddlutils.model.Table;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.ValidateConstraints;
import ru.fentetec.platform.dbi.deployment.without.ide.view.c2o.ViewC2OData;

public class StorageDeployInfoForColumn {
    private final HibernateClass hibernateClass;
    private final Database currentModel;
    private final boolean genDateTimeJava;
    private final Map<String, Table> tables;
    private final Map<String, HibernateClass> resolvedMappings;
    private final Map<String, List<ViewC2OData>> dataViewC2O;
    /**
     * Признак идентификаторов без указания точности
     */
    private final boolean identifiersWithoutPrecision;

    /**
     * Settings consulted only through isConstraintNotValid.
     */
    private final List<ValidateConstraints> validateConstraints;
    private final AbstractBaseDbiDeployer deployer;

    public StorageDeployInfoForColumn(HibernateClass hibernateClass,
                                      Database currentModel,
                                      Map<String, Table> tables,
                                      Map<String, HibernateClass> resolvedMappings,
                                      Map<String, List<ViewC2OData>> dataViewC2O,
                                      boolean genDateTimeJava,
                                      boolean identifiersWithoutPrecision,
                                      List<ValidateConstraints> validateConstraints,
                                      AbstractBaseDbiDeployer deployer) {
        // Values are stored exactly as given, with no copies or null checks, so later changes made
        // by the caller are visible through the getters.
        this.genDateTimeJava = genDateTimeJava;
        this.hibernateClass = hibernateClass;
        this.currentModel = currentModel;
        this.tables = tables;
        this.resolvedMappings = resolvedMappings;
        this.dataViewC2O = dataViewC2O;
        this.identifiersWithoutPrecision = identifiersWithoutPrecision;
        this.validateConstraints = validateConstraints;
        this.deployer = deployer;
    }

    public HibernateClass getHibernateClass() {
        return hibernateClass;
    }

    public Database getCurrentModel() {
        return currentModel;
    }

    public Map<String, Table> getTables() {
        return tables;
    }

    public boolean getGenDateTimeJava() {
        return genDateTimeJava;
    }

    public boolean isIdentifiersWithoutPrecision() {
        return identifiersWithoutPrecision;
    }

    public Map<String, HibernateClass> getResolvedMappings() {
        return resolvedMappings;
    }

    public Map<String, List<ViewC2OData>> getDataViewC2O() {
        return dataViewC2O;
    }

    /**
     * The group makes the decision against the stored list. ConstraintDeployer uses the same kind
     * of call, ValidateConstraints.APP.isNotValid, to set the not-valid flag on check constraints.
     */
    public boolean isConstraintNotValid(ValidateConstraints groupConstrants) {
        return groupConstrants.isNotValid(validateConstraints);
    }

    public AbstractBaseDbiDeployer getDeployer() {
        return deployer;
    }
}
