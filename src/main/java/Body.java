/**
 * A type-8 actor: a trigger for the event helper (without an event, a checkpoint), or (params[0]
 * 1) the item actor that GameScreen keeps as activeCharacter with a marker animation on frames[6].
 */
class Body extends Actor {
    /**
     * These flags are static, so they are shared by every Body rather than held per actor.
     */
    static boolean shown;
    static boolean fadeActive;
    static boolean running;
    static boolean triggered;
    /**
     * Unlike the flags above, these fields belong to each instance.
     */
    Cursor marker;
    int markerAnim;
}
