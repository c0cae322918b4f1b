/**
 * Holds an offset time with its source string, a flag for applying it, and an export settings
 * string, all fixed at construction.
 */
class SettingsStruct {

    final long offsetTime;
    final String offsetSource;
    final boolean applyOffset;
    final String exportSettings;

    SettingsStruct(long offsetTime, String offsetSource, boolean applyOffset, String exportSettings) {
        this.offsetTime = offsetTime;
        this.offsetSource = offsetSource;
        this.applyOffset = applyOffset;
        this.exportSettings = exportSettings;
    }
}
