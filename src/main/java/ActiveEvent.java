class ActiveEvent {
    int choice;
    boolean done;
    boolean finished;
    boolean interactive;
    int scene;
    boolean showChoice;
    boolean skipped;
    boolean started;
    boolean stopped;
    boolean visible;

    ActiveEvent() {
        throw new UnsupportedOperationException();
    }

    void begin() {
        throw new UnsupportedOperationException();
    }

    void finish() {
        throw new UnsupportedOperationException();
    }

    void hold() {
        throw new UnsupportedOperationException();
    }

    void init() {
        throw new UnsupportedOperationException();
    }

    boolean isDone() {
        throw new UnsupportedOperationException();
    }

    boolean isRunning() {
        throw new UnsupportedOperationException();
    }

    static int lookup(int a) {
        throw new UnsupportedOperationException();
    }

    void start(int a, Object b) {
        throw new UnsupportedOperationException();
    }

    void step() {
        throw new UnsupportedOperationException();
    }

    void stop() {
        throw new UnsupportedOperationException();
    }
}
