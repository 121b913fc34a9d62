/**
 * Joins the engine to the MIDlet: the size the game is drawn at comes from here.
 */
final class Platform {

    private Platform() {
    }

    /**
     * Stores the midlet and the draw size in BaseCanvas statics, so it must run before the canvas
     * draws.
     */
    static void init(GloftMAHE midlet, GameScreen game, int width, int height) {
        BaseCanvas.midlet = midlet;
        BaseCanvas.setSize(width, height);
    }
}
