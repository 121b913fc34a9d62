class Levels {
    static Object[] stages;


}
