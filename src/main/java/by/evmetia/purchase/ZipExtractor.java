/*
 * Extracts the entries of a zip archive into the directory given by path, refusing any entry that
 * would resolve outside it. It returns false on failure and keeps the exception text in lastError.
 */
package by.evmetia.purchase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
  public String lastError = "";

  public boolean unzip(String path, String zipname) {

    try {
      String filename;
      // path is joined by plain concatenation, so it must end with a separator or be empty; an
      // empty path means the current directory.
      FileInputStream fileInputStream = new FileInputStream(path + zipname);
      ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
      File baseDir = new File(path.isEmpty() ? "." : path).getCanonicalFile();
      ZipEntry zipEntry;
      int readed;
      while ((zipEntry = zipInputStream.getNextEntry()) != null) {
        ByteArrayOutputStream streamBuilder = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        filename = zipEntry.getName();

        // Canonical paths resolve ".." and symlinks, so an entry such as "../x" is caught by
        // isInside.
        File target = new File(path + filename).getCanonicalFile();
        if (!isInside(baseDir, target)) {
          zipInputStream.close();
          throw new IOException("Entry is outside of the target folder: " + filename);
        }

        if (zipEntry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        FileOutputStream outstream = new FileOutputStream(target);
        // Each chunk passes through streamBuilder, which is reset after every write, so the file
        // receives chunks as they are read.
        while ((readed = zipInputStream.read(buffer)) != -1) {
          streamBuilder.write(buffer, 0, readed);
          outstream.write(streamBuilder.toByteArray());
          streamBuilder.reset();
        }

        outstream.close();
        zipInputStream.closeEntry();

      }

      zipInputStream.close();
      return true;

    } catch (IOException e) {
      lastError = e.toString();
    }

    return false;
  }

  private static boolean isInside(File baseDir, File target) {
    String base = baseDir.getPath();
    // The trailing separator stops a sibling such as /data/appx from matching a base of /data/app.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.getPath().startsWith(prefix);
  }
}
