package lib.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
  * Stream and text file helpers.
  */
public class IOHandler {

  /** Writes one byte per char of the text and flushes. */
  public static void write(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /** Reads a UTF-8 text file; a missing file reads as "". */
  public static String inputTextFile(String path) throws IOException {
    if (!new File(path).exists()) {
      return "";
    }
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  /** Writes a UTF-8 text file. */
  public static void outputTextFile(String text, String path) throws IOException {
    Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
