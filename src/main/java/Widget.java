/**
 * A sprite that the touch layer lists beside its key areas. The layer only keeps the array of
 * them, so no member is needed.
 */
public final class Widget {
}
