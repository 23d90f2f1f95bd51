package unnamed;

/** The name GameScreen, GameScreen2 and GameThread use for GameState. */
public class Resources extends GameState {
}
