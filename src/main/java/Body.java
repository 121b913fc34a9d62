class Body extends Actor {
    int value;
    static boolean shown;
    static boolean fadeActive;
    Cursor marker;
    int markerAnim;
    static boolean running;
    static boolean triggered;


}
