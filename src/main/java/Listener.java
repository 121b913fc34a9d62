/**
 * What the engine loop calls on the game: one update per tick. GameScreen implements it.
 */
interface Listener {
    /**
     * Called by the engine loop once per tick, with no elapsed time passed.
     */
    void updateGame();
}
