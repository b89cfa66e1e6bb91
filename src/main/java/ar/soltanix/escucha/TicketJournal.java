/*
 * Stores each scope's journal in its own AtomicFile in the no-backup directory, named from a
 * SHA-256 hash of the scope. write syncs, commits and reads back the text, failing on any
 * mismatch. read returns null when no file or side copy exists. I/O failures become one
 * IllegalStateException.
 */
package ar.soltanix.escucha;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Atomic private storage for the local journal plus its mandatory immediate read-back. */
public final class TicketJournal implements TicketFlow.Store {
  private final File directory;

  public TicketJournal(Context context) {
    this.directory = context.getNoBackupFilesDir();
  }

  /** Names the journal file after the SHA-256 hash of the scope. */
  private AtomicFile file(String keyedScope) {
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256")
              .digest(keyedScope.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder("ticket-");
      // 32 digest bytes give 64 hex digits; masking prints byte -1 as ff, not a sign-extended
      // value.
      for (byte part : digest) name.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return new AtomicFile(new File(directory, name + ".json"));
    } catch (Exception unavailable) {
      throw unavailable();
    }
  }

  private IllegalStateException unavailable() {
    return new IllegalStateException(
        "No pudimos leer o guardar el registro local. No borres los datos ni reinstales; consultá asistencia.");
  }

  @Override
  public String read(String scope) {
    AtomicFile file = file(scope);
    // Nothing was saved yet when neither the journal nor its backup or pending copy exists.
    if (!file.getBaseFile().exists()
        && !new File(file.getBaseFile() + ".bak").exists()
        && !new File(file.getBaseFile() + ".new").exists()) return null;
    try (InputStream input = file.openRead();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // Content over 64 KiB is treated as unreadable.
        if (output.size() + read > 64 * 1024) throw new IOException();
        output.write(buffer, 0, read);
      }
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException expected) {
      throw unavailable();
    }
  }

  @Override
  public void write(String scope, String json) {
    AtomicFile file = file(scope);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(json.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
      file.finishWrite(output);
      // Nulled once committed so the catch never rolls back a finished write.
      output = null;
      // A read-back mismatch is handled like any write failure.
      if (!json.equals(read(scope))) throw new IOException();
    } catch (Exception persistenceFailure) {
      if (output != null) file.failWrite(output);
      throw unavailable();
    }
  }
}
