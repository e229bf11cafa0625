package keepalive;

/** The kind of a measured path: an IWAN server or an SR route. */
public enum PathKind {
    IWAN,
    SR
}
