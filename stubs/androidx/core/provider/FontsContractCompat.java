// Stand-in for androidx.core.provider.FontsContractCompat (androidx.core is not served here): only FontInfo with
// the members app.typeface.TypefaceUtils calls.
package androidx.core.provider;

import android.net.Uri;

public class FontsContractCompat {

    /** One font file returned by a font provider. */
    public static class FontInfo {
        private final int mWeight;
        private final boolean mItalic;

        public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
            mWeight = weight;
            mItalic = italic;
        }

        public int getWeight() {
            return mWeight;
        }

        public boolean isItalic() {
            return mItalic;
        }
    }
}
