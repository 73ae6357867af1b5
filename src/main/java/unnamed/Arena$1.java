package unnamed;

/**
 * Empty marker type of the Arena$2 constructor; always passed as null.
 */
final class Arena$1 {
}
