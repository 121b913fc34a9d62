/** A numbered slot of Actor.slots; index -1 when free. */
class Slot {
    /**
     * As an int field it starts at 0, so a new Slot is not marked free.
     */
    int index;

    /** A slot holds nothing else to free. */
    void release() {
    }
}
