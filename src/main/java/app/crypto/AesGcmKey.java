/*
 * Turns raw key bytes into an AES SecretKeySpec, refusing construction when Tink's FIPS check fails, and
 * builds the cipher parameter spec for a nonce, choosing between a GCM spec and a bare IV spec by
 * the runtime's Android API level.
 */
package app.crypto;

import android.os.Build;

import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.subtle.EngineFactory;
import com.google.crypto.tink.subtle.Validators;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesGcmKey {

  public static final ThreadLocal<Cipher> cipher = ThreadLocal.withInitial(() -> {
    try {
      return EngineFactory.CIPHER.getInstance("AES/GCM/NoPadding");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  });

  public final SecretKeySpec key;
  public final boolean initialized;

  public AesGcmKey(byte[] key) throws GeneralSecurityException {
    if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_REQUIRES_BORINGCRYPTO.isCompatible()) {
      throw new GeneralSecurityException(
          "Can not use AES-GCM in FIPS-mode, as BoringCrypto module is not available.");
    }
    Validators.validateAesKeySize(key.length);
    this.key = new SecretKeySpec(key, "AES");
    this.initialized = true;
  }

  /** Creates a new GCMParameterSpec (or its equivalent) from the given nonce. */
  public static AlgorithmParameterSpec createParameterSpec(byte[] nonce) {
    int tagLength = 128;
    int ivLength = nonce.length;
    // Stays null off Android, detected through the java.vendor system property, so every
    // non-Android runtime takes the GCMParameterSpec branch.
    Integer androidVersion =
        Objects.equals(System.getProperty("java.vendor"), "The Android Project")
            ? Build.VERSION.SDK_INT
            : null;

    // API level 19 and older get an IvParameterSpec instead
    AlgorithmParameterSpec params;
    // Example: a 12-byte nonce on API 19 yields an IvParameterSpec over all 12 bytes with no tag
    // length; on API 21 or off Android it yields GCMParameterSpec(128, nonce, 0, 12).
    if ((androidVersion != null) && (androidVersion <= 19)) {
      params = new IvParameterSpec(nonce, 0, ivLength);
    } else {
      params = new GCMParameterSpec(tagLength, nonce, 0, ivLength);
    }

    return params;
  }
}
