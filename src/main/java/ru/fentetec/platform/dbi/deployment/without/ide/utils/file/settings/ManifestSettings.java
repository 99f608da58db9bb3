package ru.fentetec.platform.dbi.deployment.without.ide.utils.file.settings;

/**
 * Settings read from the archive's META-INF/MANIFEST.MF.
 */
public class ManifestSettings {
    /**
     * Date-Time-Gen-Java: "1" or "0"; null when the manifest does not give it.
     */
    private String genDateTimeJava;

    public void setGenDateTimeJava(String genDateTimeJava) {
        this.genDateTimeJava = genDateTimeJava;
    }

    public boolean isGenDateTimeJava(boolean defaultValue) {
        return genDateTimeJava == null ? defaultValue : "1".equals(genDateTimeJava);
    }
}
