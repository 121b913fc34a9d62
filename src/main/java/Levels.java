/**
 * One entry per level. Only the length is read: the results screen counts its reveal steps up
 * to it.
 */
class Levels {
    /**
     * Entries stay null; only the length, nine, is used.
     */
    static final Object[] stages = new Object[9];
}
