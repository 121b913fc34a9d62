class Slot {
    int index;

    void release() {
        throw new UnsupportedOperationException();
    }
}
