package unnamed;

/**
 * Empty marker type of the PauseMenu constructor; always passed as null.
 */
final class PauseMenuMarker {
}
