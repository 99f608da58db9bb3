/*
 * Keeps one reader per ReaderType and exposes what each reader has collected as typed maps. A
 * subclass registers readers through initReaders and then feeds file contents to them via
 * getReader; the getAll methods and getManifestSettings later return each reader's objects. A
 * lookup for a type that was not registered falls back to the NONE reader, which initReaders
 * always adds together with the MANIFEST reader. The manifest field is the shared settings object
 * that subclasses fill and getManifest returns.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassConstraint;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassIndex;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassNestedTable;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassViewDdl;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.PartitioningProfile;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ConstraintReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.IReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.IndexReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ManifestReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.NestedTypeReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.NoneReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.PartProfileReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ReaderType;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.TBPReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.reader.ViewDdlReader;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.settings.ManifestSettings;

public abstract class AbstractFileWorker implements IFileWorker {
    /**
     * Keyed by reader type; put replaces an existing entry, so calling initReaders again swaps in
     * new reader instances.
     */
    private final Map<ReaderType, IReader<?>> readers = new EnumMap<>(ReaderType.class);
    protected final ManifestSettings manifest = new ManifestSettings();

    protected void initReaders() {
        initReaders(true, true, true, true, true, true);
    }

    /**
     * Each flag adds one optional reader, and MANIFEST and NONE are added regardless; for example,
     * initReaders(true, false, false, false, false, false) leaves three entries: TBP, MANIFEST and
     * NONE.
     */
    protected void initReaders(boolean needTBP, boolean needIndex, boolean needConstraint, boolean needDDLView, boolean needNestedType, boolean needPartProfile) {
        if (needTBP)
            readers.put(ReaderType.TBP, new TBPReader());
        if (needIndex)
            readers.put(ReaderType.INDEX, new IndexReader());
        if (needConstraint)
            readers.put(ReaderType.CONSTRAINT, new ConstraintReader());
        if (needDDLView)
            readers.put(ReaderType.VIEW_DDL, new ViewDdlReader());
        if (needNestedType)
            readers.put(ReaderType.NESTED_TABLE, new NestedTypeReader());
        if (needPartProfile)
            readers.put(ReaderType.PART_PROFILE, new PartProfileReader());

        readers.put(ReaderType.MANIFEST, new ManifestReader());
        readers.put(ReaderType.NONE, new NoneReader());
    }

    @Override
    public Map<String, SortedSet<ClassConstraint>> getAllConstraints() {
        // These getters expect the matching type to have been registered; otherwise getReader
        // returns the NONE reader in its place.
        return ((ConstraintReader) getReader(ReaderType.CONSTRAINT)).getObjects();
    }

    @Override
    public Map<String, SortedSet<ClassIndex>> getAllIndexes() {
        return ((IndexReader) getReader(ReaderType.INDEX)).getObjects();
    }

    @Override
    public Map<String, ClassNestedTable> getAllNestedTypes() {
        return ((NestedTypeReader) getReader(ReaderType.NESTED_TABLE)).getObjects();
    }

    @Override
    public Map<String, HibernateClass> getAllTBPs() {
        return ((TBPReader) getReader(ReaderType.TBP)).getObjects();
    }

    @Override
    public Map<String, Set<ClassViewDdl>> getAllViewDdl() {
        return ((ViewDdlReader) getReader(ReaderType.VIEW_DDL)).getObjects();
    }

    @Override
    public Map<String, PartitioningProfile> getAllPartProfiles() {
        return ((PartProfileReader) getReader(ReaderType.PART_PROFILE)).getObjects();
    }

    protected Map<String, String> getManifestSettings() {
        return ((ManifestReader) getReader(ReaderType.MANIFEST)).getObjects();
    }

    /**
     * Maps a file path to a type through ReaderType.getReaderTypeByFilePath, then applies the same
     * NONE fallback as the type lookup.
     */
    protected IReader<?> getReader(String fileName) {
        return getReader(ReaderType.getReaderTypeByFilePath(fileName));
    }

    protected IReader<?> getReader(ReaderType readerType) {
        IReader<?> reader = readers.get(readerType);
        // For an unregistered type this falls back to NONE, which initReaders always registers, so
        // after initReaders the method does not return null.
        if (reader == null) {
            reader = readers.get(ReaderType.NONE);
        }

        return reader;
    }

    @Override
    public ManifestSettings getManifest() {
        return manifest;
    }

    public boolean hasObjectsForDeploy(){
        // MANIFEST is excluded, so a manifest on its own never makes this true, while the NONE
        // reader is still asked; the result is true as soon as any other reader reports objects.
        return readers.entrySet().stream().
                filter(entry -> entry.getKey() != ReaderType.MANIFEST).
                anyMatch(entry -> entry.getValue().hasObjectsForDeploy());
    }

}
