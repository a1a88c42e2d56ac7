/*
 * Part of the host's stand-ins: writes small MP4 files (ftyp, moov with mvhd and one trak with
 * tkhd, mdat of filler bytes) for the backend stand-in's folder and the media store stand-in.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a minimal MP4: an ftyp box, a moov box holding mvhd (timescale 1000, so the duration is
 * in milliseconds) and a trak with tkhd (width and height as 16.16 fixed point), then an mdat of
 * bytes derived from the file name.
 */
public class SampleVideo {
    public static File write(File f, int durationMs, int width, int height, int payloadBytes) throws IOException {
        f.getParentFile().mkdirs();
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0); // version, flags
        d.writeInt(0); // creation
        d.writeInt(0); // modification
        d.writeInt(1000); // timescale
        d.writeInt(durationMs);
        d.write(new byte[80]);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        d.writeInt(3); // version 0, flags enabled|in movie
        d.write(new byte[20 + 52]);
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        byte[] moov = box("moov", concat(box("mvhd", mvhd.toByteArray()), trak));
        byte[] payload = new byte[payloadBytes];
        for (int i = 0; i < payloadBytes; i++) {
            payload[i] = (byte) (i * 31 + f.getName().hashCode());
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(box("ftyp", "isom\0\0\0\0isom".getBytes("ISO-8859-1")));
            out.write(moov);
            out.write(box("mdat", payload));
        }
        return f;
    }

    static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        d.writeInt(body.length + 8);
        d.writeBytes(type);
        d.write(body);
        return bos.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }
}
