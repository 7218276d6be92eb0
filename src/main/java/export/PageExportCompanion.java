package export;

/** The module's Kotlin companion object; it has no members. */
public final class PageExportCompanion {
}
