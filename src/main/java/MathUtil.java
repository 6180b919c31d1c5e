public final class MathUtil {
    // integer length of the vector (dx, dy)
    public static int distance(final int dx, final int dy) {
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }
}
