/*
 * STAND-IN for the device's hardware keystore: a JCA provider named "AndroidKeyStore", which the JVM
 * and Robolectric lack. It holds keys in memory: AES secret keys (MasterKey, Tink behind
 * EncryptedSharedPreferences) and EC key pairs (the device identity key), made by the JVM's own
 * providers from the alias and size of the KeyGenParameterSpec. Installed JVM-wide through
 * stubs/keystore.security (surefire's -Djava.security.properties), before the app starts.
 */
package io.dortanor.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class FakeAndroidKeyStore extends Provider {
  static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
  static final Map<String, PublicKey> PUBLIC = new ConcurrentHashMap<>();

  public FakeAndroidKeyStore() {
    super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Spi.class.getName());
    put("KeyGenerator.AES", AesGen.class.getName());
    put("KeyPairGenerator.EC", EcGen.class.getName());
  }

  /** The spec is the app's android.security.keystore.KeyGenParameterSpec, read by reflection (other class loader). */
  static Object spec(AlgorithmParameterSpec params, String getter) {
    try {
      return params.getClass().getMethod(getter).invoke(params);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** A certificate that only carries the public key of a stored key pair. */
  static final class KeyCert extends Certificate {
    private final PublicKey key;
    KeyCert(PublicKey key) { super("X.509"); this.key = key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey k) {}
    @Override public void verify(PublicKey k, String sigProvider) {}
    @Override public String toString() { return "KeyCert(" + key.getAlgorithm() + ")"; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  public static final class Spi extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate c = engineGetCertificate(alias);
      return c == null ? null : new Certificate[] {c};
    }
    @Override public Certificate engineGetCertificate(String alias) {
      PublicKey p = PUBLIC.get(alias);
      return p == null ? null : new KeyCert(p);
    }
    /**
     * Gives the time of this call for any alias, unlike Android's AndroidKeyStore, which reports
     * when the entry was created.
     */
    @Override public Date engineGetCreationDate(String alias) { return new Date(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); PUBLIC.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class AesGen extends KeyGeneratorSpi {
    private String alias;
    private int bits = 256;

    @Override protected void engineInit(SecureRandom random) {}
    @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; }
    /**
     * Only the alias and size are read from the spec; the purposes, block modes and
     * user-authentication rules that Android's keystore enforces are ignored.
     */
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      alias = (String) spec(params, "getKeystoreAlias");
      int size = (Integer) spec(params, "getKeySize");
      if (size > 0) bits = size;
    }
    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
        g.init(bits);
        // The key is an ordinary SunJCE key whose bytes getEncoded exposes, whereas keys from
        // Android's AndroidKeyStore stay inside the keystore and give null there.
        SecretKey k = g.generateKey();
        if (alias != null) KEYS.put(alias, k);
        return k;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class EcGen extends KeyPairGeneratorSpi {
    private String alias;

    @Override public void initialize(int keysize, SecureRandom random) {}
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      alias = (String) spec(params, "getKeystoreAlias");
    }
    @Override public KeyPair generateKeyPair() {
      try {
        // The first provider that makes EC keys (Conscrypt under Robolectric, whose EC parameters SunEC cannot read).
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // The curve is always secp256r1 whatever the spec names, whereas Android's keystore uses
        // the curve given in the spec.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        if (alias != null) { KEYS.put(alias, kp.getPrivate()); PUBLIC.put(alias, kp.getPublic()); }
        return kp;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
