package de.quavario.studio.visualize3d;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A named, remembered camera pose in a 3D scene.
 *
 * <p>Transfer format: {@code name;x;y;elevation;yaw;pitch;distance}. {@code x;y} are the pivot's
 * x and z plus an offset; the elevation column is the negated pivot y.
 */
public record CameraPin(String name, CameraPose pose) {

  static final String HEADER = "name;x;y;elevation;yaw;pitch;distance";

  /** A copy under another name. */
  public CameraPin withName(String newName) {
    return new CameraPin(newName, pose);
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * The letter label of a pin: 0 = A, 25 = Z, 26 = AA, 27 = AB, &hellip; (bijective base 26),
   * so more than 26 pins get distinct names.
   */
  public static String letterFor(int index) {
    StringBuilder sb = new StringBuilder();
    // A negative index yields a single character below 'A'.
    int n = index;
    do {
      // Example: 27 gives 'B' (27 % 26 = 1), then n = 0 gives 'A', so "AB".
      sb.insert(0, (char) ('A' + n % 26));
      // The -1 makes the numbering bijective: 26 becomes "AA" rather than "BA".
      n = n / 26 - 1;
    } while (n >= 0);
    return sb.toString();
  }

  /**
   * Writes the pins to CSV. {@code x/y} are the pivot's x/z plus {@code (offsetX, offsetY)};
   * pass zeros to export the world coordinates as-is.
   */
  public static void write(Path file, List<CameraPin> pins, double offsetX, double offsetY)
      throws IOException {
    try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
      w.write(HEADER);
      w.newLine();
      for (CameraPin pin : pins) {
        CameraPose p = pin.pose();
        // Elevation is the negated pivot y.
        w.write(
            String.format(
                Locale.ROOT,
                "%s;%.3f;%.3f;%.3f;%.3f;%.3f;%.3f",
                sanitize(pin.name()),
                p.pivotX() + offsetX,
                p.pivotZ() + offsetY,
                -p.pivotY(),
                p.yaw(),
                p.pitch(),
                p.distance()));
        w.newLine();
      }
    }
  }

  /**
   * Reads pins from CSV back into world coordinates (inverse of {@link #write}). Blank lines and
   * header lines are skipped; a file with no data rows yields an empty list.
   *
   * @throws IOException on a malformed line, naming its line number
   */
  public static List<CameraPin> read(Path file, double offsetX, double offsetY)
      throws IOException {
    List<CameraPin> pins = new ArrayList<>();
    int lineNo = 0;
    try (BufferedReader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      String line;
      while ((line = r.readLine()) != null) {
        lineNo++;
        // Any row whose name starts with "name;" is taken as a header, so a pin named that way is
        // not read back; write replaces ';' in names, so such a pin cannot be written either.
        if (line.isBlank() || line.startsWith("name;")) {
          // Header or blank - skip; a mid-file duplicate header is skipped too.
          continue;
        }
        // The -1 limit keeps trailing empty fields, so an empty last column still counts towards
        // the 7 fields.
        String[] f = line.split(";", -1);
        // More than 7 fields are accepted; extra columns are ignored.
        if (f.length < 7) {
          throw new IOException(
              "Line "
                  + lineNo
                  + ": expected 7 fields (name;x;y;elevation;yaw;pitch;distance), found "
                  + f.length);
        }
        try {
          double x = Double.parseDouble(f[1].trim());
          double y = Double.parseDouble(f[2].trim());
          // Elevation is stored as the negated pivot y.
          double elevation = Double.parseDouble(f[3].trim());
          // Reverses write: subtracts the offsets and negates elevation back into pivot y, with
          // the file's y column as pivot z.
          CameraPose pose =
              new CameraPose(
                  x - offsetX,
                  -elevation,
                  y - offsetY,
                  Double.parseDouble(f[4].trim()),
                  Double.parseDouble(f[5].trim()),
                  Double.parseDouble(f[6].trim()));
          pins.add(new CameraPin(f[0].trim(), pose));
        } catch (NumberFormatException ex) {
          throw new IOException("Line " + lineNo + ": " + ex.getMessage(), ex);
        }
      }
    }
    return pins;
  }

  /** The CSV is {@code ;}-separated - a pin name must not be able to split its row. */
  private static String sanitize(String name) {
    // A null name is written as an empty field.
    return name == null ? "" : name.replace(';', ',').replace('\n', ' ').replace('\r', ' ');
  }
}
