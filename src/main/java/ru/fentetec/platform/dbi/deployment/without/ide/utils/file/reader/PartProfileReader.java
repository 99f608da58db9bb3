/*
 * Parses partitioning profile XML entries into the objects map, keyed by profile id.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader;

import com.google.common.base.Strings;

import java.io.InputStream;

import javax.xml.bind.JAXBException;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PartitioningProfile;

public class PartProfileReader extends AbstractReader<PartitioningProfile> {

    @Override
    public void readObject(String partProfileFileName, InputStream partProfileIS) throws JAXBException {
        if (Strings.isNullOrEmpty(partProfileFileName)) {
            return;
        }
        // Names with other endings are ignored.
        if (partProfileFileName.endsWith(ReaderType.PART_PROFILE.getExtention())) {
            PartitioningProfile partProfile = readXml(partProfileIS, PartitioningProfile.class);
            String profileId = partProfile.getId();
            // The first profile with a given id is kept; later ones are parsed and logged as
            // Success but discarded.
            objects.putIfAbsent(profileId, partProfile);
            addLog(partProfileFileName + " Success");
        }
    }

}
