package imagesaver;

/** The module's Kotlin companion object; it has no members. */
public final class ImageSaverCompanion {
}
