package unnamed;

/**
 * A point within a screen.
 */
public final class ScreenPoint
{
    /**
     * {@code true} if the point is ready, {@code false} otherwise.
     */
    boolean ready;

    /**
     * The X coordinate of the point.
     */
    public float posX;

    /**
     * The Y coordinate of the point.
     */
    public float posY;
}
