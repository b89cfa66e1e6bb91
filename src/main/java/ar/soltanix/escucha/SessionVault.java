/*
 * Persists one record of user id, refresh token and confirmed flag as AES-GCM-encrypted JSON. The
 * scope string is authenticated extra data, so a file written under another scope fails to
 * decrypt. The file holds a 12-byte IV followed by ciphertext and tag, replaced through
 * AtomicFile. save writes and then reads the record back through load, failing unless every field
 * matches. Keys come from a Keys strategy: the Android keystore with the Context constructor, a
 * given in-memory key otherwise. clear invalidates the key and deletes the file with its side
 * copies.
 */
package ar.soltanix.escucha;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stores the session's refresh token in an app-private, AES-GCM-encrypted file. */
final class SessionVault {
  private static final String ALIAS = "soltanix.session.aes.v1";
  private final AtomicFile file;
  private final Keys keys;
  private final String scope;

  /**
   * get(true) may create a key, while get(false) only returns an existing key or null.
   */
  interface Keys {
    SecretKey get(boolean create) throws Exception;

    void invalidate() throws Exception;
  }

  SessionVault(Context context, String scope) {
    // The no-backup files directory keeps the encrypted record out of device backups.
    this(
          new File(context.getNoBackupFilesDir(), "session-v1.enc"), new AndroidKeys(), scope);
  }

  SessionVault(File file, SecretKey key, String scope) {
    this(file, new MemoryKeys(key), scope);
  }

  SessionVault(File file, Keys keys, String scope) {
    this.file = new AtomicFile(file);
    this.keys = keys;
    this.scope = scope;
  }

  synchronized void save(String uid, String refreshToken, boolean confirmed) {
    FileOutputStream output = null;
    try {
      // uid must be 1–128 chars and the token 1–8192 chars from letters, digits and . _ ~ -; load
      // enforces the same limits.
      if (uid == null
          || uid.isEmpty()
          || uid.length() > 128
          || refreshToken == null
          || !refreshToken.matches("[A-Za-z0-9._~-]{1,8192}"))
        throw new IllegalArgumentException();
      JSONObject envelope = new JSONObject()
          .put("uid", uid)
          .put("refresh", refreshToken)
          .put("confirmed", confirmed);
      byte[] clear = envelope.toString().getBytes(StandardCharsets.UTF_8);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the provider picks a fresh one each save, which the keystore key's
      // randomized-encryption setting requires.
      cipher.init(Cipher.ENCRYPT_MODE, keys.get(true));
      cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
      byte[] encrypted = cipher.doFinal(clear);
      Arrays.fill(clear, (byte) 0);
      output = file.startWrite();
      // Layout matches load: IV first, then ciphertext with its 16-byte tag appended.
      output.write(cipher.getIV());
      output.write(encrypted);
      file.finishWrite(output);
      // Nulled after commit so the catch never calls failWrite on a finished write.
      output = null;
      // Decrypts the new file with the same key and scope and compares every field, so a write
      // that does not round-trip fails.
      Record readBack = load();
      if (readBack == null
          || !readBack.uid.equals(uid)
          || !readBack.refresh.equals(refreshToken)
          || readBack.confirmed != confirmed)
        throw new IOException();
    } catch (Exception e) {
      // Every failure, bad input included, becomes the same IllegalStateException after any
      // unfinished write is rolled back.
      if (output != null) file.failWrite(output);
      throw new IllegalStateException(
          "No pudimos guardar la sesión de forma segura. Volvé a ingresar.");
    }
  }

  synchronized Record load() {
    try {
      // openRead falls back to the .bak copy, so either file counts; with neither, load returns
      // null rather than failing.
      if (!file.getBaseFile().exists()
          && !new File(file.getBaseFile().getPath() + ".bak").exists()) return null;
      byte[] blob;
      try (InputStream input = file.openRead();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
          if (output.size() + read > 16 * 1024) throw new IOException();
          output.write(buffer, 0, read);
        }
        blob = output.toByteArray();
      }
      // At least 29 bytes: 12 of IV, 16 of tag and one of ciphertext.
      if (blob.length < 12 + 16 + 1) throw new IOException();
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // create is false, so reading never generates a key.
      cipher.init(
          Cipher.DECRYPT_MODE, keys.get(false), new GCMParameterSpec(128, blob, 0, 12));
      cipher.updateAAD(scope.getBytes(StandardCharsets.UTF_8));
      byte[] clear = cipher.doFinal(blob, 12, blob.length - 12);
      JSONObject envelope = new JSONObject(new String(clear, StandardCharsets.UTF_8));
      Arrays.fill(clear, (byte) 0);
      // Types are checked through opt because getString and getBoolean would coerce other values.
      if (!(envelope.opt("uid") instanceof String)
          || !(envelope.opt("refresh") instanceof String)
          || !(envelope.opt("confirmed") instanceof Boolean)) throw new IOException();
      String uid = envelope.getString("uid");
      String refresh = envelope.getString("refresh");
      if (uid.isEmpty()
          || uid.length() > 128
          || !refresh.matches("[A-Za-z0-9._~-]{1,8192}")) throw new IOException();
      return new Record(uid, refresh, envelope.getBoolean("confirmed"));
    } catch (Exception hiddenKeyOrFileCause) {
      throw new SecurityException(
          "No pudimos recuperar la sesión protegida. Volvé a ingresar.");
    }
  }

  synchronized void clear() {
    boolean failed = false;
    try {
      // The key goes first, so a file that survives deletion no longer decrypts; a failure here is
      // noted but deletion still runs.
      keys.invalidate();
    } catch (Exception e) {
      failed = true;
    }
    for (String suffix :
        new String[] {"", ".bak", ".new"}) {
      File artifact = new File(file.getBaseFile().getPath() + suffix);
      if (artifact.exists() && !artifact.delete()) failed = true;
      // Rechecked after delete, so any file still present counts as a failure.
      if (artifact.exists()) failed = true;
    }
    if (failed)
      throw new IllegalStateException(
          "No pudimos completar el borrado de la sesión guardada. Reintentá cerrar sesión.");
  }

  static final class Record {
    final String uid;
    final String refresh;
    final boolean confirmed;

    Record(String uid, String refresh, boolean confirmed) {
      this.uid = uid;
      this.refresh = refresh;
      this.confirmed = confirmed;
    }
  }

  /**
   * Holds a key in memory and generates a default AES key on get(true) when none is held.
   */
  static final class MemoryKeys implements Keys {
    private SecretKey value;

    MemoryKeys(SecretKey value) {
      this.value = value;
    }

    @Override
    public SecretKey get(boolean create) throws Exception {
      if (value == null && create) value = KeyGenerator.getInstance("AES").generateKey();
      return value;
    }

    @Override
    public void invalidate() {
      value = null;
    }
  }

  /**
   * Loads or creates a 256-bit AES-GCM key under ALIAS that refuses caller-chosen IVs.
   */
  private static final class AndroidKeys implements Keys {
    @Override
    public SecretKey get(boolean create) throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      if (store.containsAlias(ALIAS))
        return (SecretKey) store.getKey(ALIAS, null);
      if (!create) return null;
      KeyGenerator generator =
          KeyGenerator.getInstance(
              KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(
          new KeyGenParameterSpec.Builder(
                  ALIAS,
                  KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .setKeySize(256)
              .setRandomizedEncryptionRequired(true)
              .build());
      return generator.generateKey();
    }

    @Override
    public void invalidate() throws Exception {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      store.deleteEntry(ALIAS);
      // Deletion is confirmed by looking the alias up again.
      if (store.containsAlias(ALIAS)) throw new IOException("Key invalidation failed");
    }
  }
}
