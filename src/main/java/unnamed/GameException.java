package unnamed;

/**
 * Thrown to abandon the current step of the game loop or of a screen.
 */
public class GameException extends Exception {
}
