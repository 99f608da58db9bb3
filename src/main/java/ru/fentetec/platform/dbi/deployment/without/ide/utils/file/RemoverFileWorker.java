package ru.fentetec.platform.dbi.deployment.without.ide.utils.file;

/**
 * Worker of DbiRemover: reads only the mapping classes of a jar. A null path means the remover
 * works on the database alone and never calls init().
 */
public class RemoverFileWorker extends JarOnlyTBPFileWorker {
    public RemoverFileWorker(String pathJarFile, boolean check) {
        super(pathJarFile, check);
    }
}
