package locks;

/** The monitor that a ModelManager holds around each download and cache check of its model files. */
public final class ModelLock {
}
