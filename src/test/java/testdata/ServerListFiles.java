package testdata;

import app.crypto.AesGcmKey;
import crypto.ConfigDecryptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Makes an encrypted server-list file from plain JSON in the format ConfigDecryptor reads.
 * Run: mvn -B -q exec:java -Dexec.mainClass=testdata.ServerListFiles -Dexec.args="IN.json OUT.enc DOMAIN VERSION [SERVICE_TYPE]"
 */
public final class ServerListFiles {
    public static final String DOMAIN = "loopback.test";
    public static final String VERSION = "1";
    public static final String SERVICE_TYPE = "serverlist";

    public static byte[] encrypt(byte[] plain, String domain, String serviceType, String version) throws Exception {
        byte[] nonce = new byte[ConfigDecryptor.NONCE_SIZE];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = AesGcmKey.cipher.get();
        cipher.init(Cipher.ENCRYPT_MODE, new AesGcmKey(ConfigDecryptor.deriveKey(domain, serviceType, version)).key,
                AesGcmKey.createParameterSpec(nonce));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
        return out;
    }

    /** Writes JSON text encrypted for the test domain and version to a file. */
    public static Path write(Path out, String json) throws Exception {
        return Files.write(out, encrypt(json.getBytes("UTF-8"), DOMAIN, SERVICE_TYPE, VERSION));
    }

    public static void main(String[] args) throws Exception {
        String serviceType = args.length > 4 ? args[4] : SERVICE_TYPE;
        Files.write(Paths.get(args[1]), encrypt(Files.readAllBytes(Paths.get(args[0])), args[2], serviceType, args[3]));
    }
}
