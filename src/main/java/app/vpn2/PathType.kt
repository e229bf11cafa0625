package app.vpn2

/** The kind of path the live tunnel takes: a direct IWAN connection unless an SR group is named. */
class PathType(val srGroupId: Int? = null)
