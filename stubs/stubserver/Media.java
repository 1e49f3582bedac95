// Stand-in for the station API servers (part of the test/run harness, not the app): generated
// media (solid-colour PNG images, silent MP3 audio) and the multipart/form-data upload parser.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    private Media() {}

    /** A 16x16 PNG in one colour derived from the seed (e.g. the request path). */
    static byte[] png(String seed) {
        int h = seed.hashCode(), size = 16;
        byte[] pixels = new byte[size * (1 + 3 * size)]; // each row: filter byte 0, then RGB
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + 3 * size) + 1 + 3 * x;
                pixels[at] = (byte) (0x40 | (h >> 16)); pixels[at + 1] = (byte) (0x40 | (h >> 8)); pixels[at + 2] = (byte) (0x40 | h);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(pixels);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeAndData = ByteBuffer.allocate(4 + data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).array();
        CRC32 crc = new CRC32();
        crc.update(typeAndData);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeAndData);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** About {@code bytes} of silent MPEG-1 Layer III audio (128 kbit/s, 44.1 kHz, mono frames of 417 bytes). */
    static byte[] mp3(int bytes) {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0xC4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < Math.max(1, bytes / frame.length); i++) out.writeBytes(frame);
        return out.toByteArray();
    }

    /** The MIME type of a JPEG, PNG or GIF by its magic bytes, or null for anything else. */
    static String imageType(byte[] b) {
        if (b == null || b.length < 4) return null;
        if ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) return "image/jpeg";
        if ((b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "image/gif";
        return null;
    }

    /** The bytes of the first part of a multipart/form-data body that carries a filename, or null. */
    static byte[] multipartFile(String contentType, byte[] body) {
        String boundary = null;
        for (String param : (contentType == null ? "" : contentType).split(";")) {
            String t = param.trim();
            if (t.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = t.substring(9).replace("\"", "");
        }
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may start the body without a preceding CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return null; // closing delimiter
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) return null;
            int end = indexOf(body, delimiter, headersEnd + blank.length);
            if (end < 0) return null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            if (headers.matches("(?s).*;\\s*filename\\*?=.*")) return Arrays.copyOfRange(body, headersEnd + blank.length, end);
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
