package unnamed;

/**
 * A speed and course over ground.
 */
public final class ScreenPoint
{
    /**
     * {@code true} if derived from two fixes, {@code false} if reported by the receiver.
     */
    boolean derived;

    /**
     * The speed in knots.
     */
    public float speed;

    /**
     * The course in degrees from true north.
     */
    public float course;
}
