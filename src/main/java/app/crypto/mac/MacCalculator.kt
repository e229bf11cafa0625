package app.crypto.mac

/**
 * The MAC calculator the VPN service hands to its keepalive store, picked by [kind]. The keepalive reports are
 * signed by TypefaceUtils.buildSignedHeaders; nothing in the code computes a MAC through this object.
 */
class MacCalculator(val kind: Int)
