// Stand-in for androidx.core.content.res.FontResourcesParserCompat (androidx.core is not served here): only the
// type that app.typeface.TypefaceUtils names.
package androidx.core.content.res;

public class FontResourcesParserCompat {

    /** A font family read from an XML resource that lists its font files. */
    public static final class FontFamilyFilesResourceEntry {
    }
}
