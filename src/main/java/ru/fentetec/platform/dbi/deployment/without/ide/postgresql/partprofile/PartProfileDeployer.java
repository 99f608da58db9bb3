/*
 * Attaches partitioning information from partitioning profiles to table models. fillPartProfile
 * must run first: it loads all profiles from files into a map keyed by profile id.
 * saveInfoPartitions then looks up a class's profile and finds the composite-key column whose qual
 * matches the profile's column. It sets a PartitioningInfo on the table from that column, the
 * profile's type, its default-part flag and its condition values. Lookup and matching problems are
 * added to the caller's error list. A class without a composite key only produces an info log
 * entry.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.postgresql.partprofile;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.ddlutils.DBIElementException;
import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Column;
import org.apache.ddlutils.model.PartitioningInfo;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.pck.PckFilter;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ColumnElement;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PartProfileCondition;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PartitioningProfile;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

public class PartProfileDeployer {

    /**
     * Package contents used to decide whether a class's system objects take part in this
     * deployment.
     */
    private Map<String, PckObject> infoFromPck;

    private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(PartProfileDeployer.class);

    /**
     * Filled by fillPartProfile; putAll overwrites any earlier profile with the same id.
     */
    private final Map<String, PartitioningProfile> partitionProfiles = Maps.newHashMap();

    public PartProfileDeployer(final Map<String, PckObject> infoFromPck) {
        this.infoFromPck = infoFromPck;
    }

    public void fillPartProfile(IFileWorker fileWorker) {
        deploymentLogger.step(Messages.getString("ReadPartProfileFiles"));
        try {
            // Any failure, including checked exceptions from file reading, is rethrown unchecked
            // as DbiRuntimeException.
            partitionProfiles.putAll(fileWorker.getAllPartProfiles());
        } catch (final Exception e) {
            throw new DbiRuntimeException(e);
        }
    }

    public void saveInfoPartitions(HibernateClass hibernateClass, Table table, List<DBIElementException> errors) {
        String profileId = hibernateClass.getProfileId();
        // Classes without a profile are skipped without any message.
        if (Strings.isNullOrEmpty(profileId)) {
            return;
        }
        // Classes excluded by the package filter get no partitioning, even when they name a
        // profile.
        if (!PckFilter.isNeedSystemObject(infoFromPck, hibernateClass.getClassId())) {
            return;
        }
        PartitioningProfile partProfile = partitionProfiles.get(profileId);
        // An unknown profile id and a profile with no column are reported with the same
        // ErrorFindPartProfile message.
        if (partProfile != null && partProfile.getColumn() != null) {
            // Partitioning is applied only through a composite key; a class without one gets an
            // info log entry, not an error.
            if (hibernateClass.getCompositeId() != null) {
                Optional<ColumnElement> optCol = hibernateClass.getCompositeId().getKeyColumnElements()
                        .stream()
                        .filter(col -> partProfile.getColumn().equals(col.getQual()))
                        .findFirst();
                if (optCol.isPresent()) {
                    // Enum.valueOf throws IllegalArgumentException when the profile's type string
                    // names no PartitionType constant.
                    PartitioningInfo.PartitionType type =
                            PartitioningInfo.PartitionType.valueOf(partProfile.getType());
                    Column column = table.findColumn(optCol.get().getColumn());
                    boolean hasDefaultParts = partProfile.hasDefaultPart();
                    // Condition values keep the order in which the profile lists them.
                    List<String> values = partProfile.getConditions().stream()
                            .map(PartProfileCondition::getValue).collect(Collectors.toList());
                    table.setPartitioningInfo(new PartitioningInfo(type, column, hasDefaultParts, values));
                } else {
                    String message = String.format(Messages.getString("ErrorApplyPartProfile"), profileId,
                            hibernateClass.getClassId());
                    errors.add(new DBIElementException(message, ""));
                }
            } else {
                deploymentLogger.info(String.format(Messages.getString("ErrorApplyPartProfileCompKey"),
                        table.getName()));
            }
        } else {
            String message = String.format(Messages.getString("ErrorFindPartProfile"), profileId,
                    hibernateClass.getClassId());
            errors.add(new DBIElementException(message, ""));
        }
    }

}
