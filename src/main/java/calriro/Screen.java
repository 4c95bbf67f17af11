package calriro;

/**
 * The size every screen is laid out for. GameCanvas sets it to 360x360 before anything is drawn.
 */
public final class Screen {

    public static int width;
    public static int height;

    private Screen() {
    }
}
