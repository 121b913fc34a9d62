class Arrows {
    static int height;
    static int width;


}
