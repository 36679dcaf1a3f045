// Stand-in for android-gif-drawable's GifDrawable (its native decoder cannot load on a JVM host):
// a drawable on the framework's bitmap decoding. It draws the GIF's first frame; its duration and
// loop count are read from the GIF's own bytes (the frame delays of the Graphic Control Extensions
// and the NETSCAPE2.0 block), and start/pause keep the animation clock.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Extends BitmapDrawable, unlike the library's GifDrawable, which extends Drawable directly.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {
    private final int duration;
    private int loopCount;
    private boolean running;
    /** Animation time played before the current run, and the uptime the current run started at. */
    private long playedMs;
    private long runStartedAt;

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, readAll(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] gif) throws IOException {
        super(res, decodeFirstFrame(gif));
        int[] info = parse(gif);
        duration = info[0];
        loopCount = info[1];
        running = true;
        runStartedAt = SystemClock.uptimeMillis();
    }

    /** Total time of one pass through the frames, in ms. */
    public int getDuration() {
        return duration;
    }

    /** Number of passes the animation makes; 0 is forever. */
    public int getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            runStartedAt = SystemClock.uptimeMillis();
        }
    }

    /** Stops the animation where it is; start() goes on from there. */
    public void pause() {
        if (running) {
            playedMs += SystemClock.uptimeMillis() - runStartedAt;
            running = false;
        }
    }

    @Override
    public void stop() {
        running = false;
        playedMs = 0;
    }

    /** Animating: started, and the loops asked for are not yet played through. */
    @Override
    public boolean isRunning() {
        if (!running) {
            return false;
        }
        long played = playedMs + SystemClock.uptimeMillis() - runStartedAt;
        return loopCount == 0 || played < (long) loopCount * duration;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Bitmap decodeFirstFrame(byte[] gif) throws IOException {
        String signature = gif.length < 6 ? "" : new String(gif, 0, 6, StandardCharsets.US_ASCII);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IOException("Not a GIF");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        if (bitmap == null) {
            throw new IOException("GIF cannot be decoded");
        }
        return bitmap;
    }

    /**
     * Walks the GIF's blocks: returns {sum of the frame delays in ms, loop count}. The loop count
     * is the NETSCAPE2.0 value (0 = forever), or 1 when the block is absent (the GIF plays once).
     */
    private static int[] parse(byte[] gif) throws IOException {
        try {
            int durationMs = 0;
            int loops = 1;
            int pos = 6 + 4; // signature, logical screen width and height
            int flags = gif[pos] & 0xff;
            pos += 3; // flags, background colour index, pixel aspect ratio
            if ((flags & 0x80) != 0) {
                pos += 3 << ((flags & 0x07) + 1); // global colour table
            }
            while (pos < gif.length) {
                int block = gif[pos++] & 0xff;
                if (block == 0x3B) { // trailer
                    break;
                } else if (block == 0x21) { // extension
                    int label = gif[pos++] & 0xff;
                    if (label == 0xF9 && (gif[pos] & 0xff) >= 4) { // graphic control: delay in 1/100 s
                        durationMs += ((gif[pos + 2] & 0xff) | (gif[pos + 3] & 0xff) << 8) * 10;
                    } else if (label == 0xFF && (gif[pos] & 0xff) == 11
                            && new String(gif, pos + 1, 11, StandardCharsets.US_ASCII).equals("NETSCAPE2.0")
                            && (gif[pos + 12] & 0xff) >= 3 && (gif[pos + 13] & 0xff) == 1) {
                        loops = (gif[pos + 14] & 0xff) | (gif[pos + 15] & 0xff) << 8;
                    }
                    pos = skipSubBlocks(gif, pos);
                } else if (block == 0x2C) { // image descriptor
                    int imageFlags = gif[pos + 8] & 0xff;
                    pos += 9;
                    if ((imageFlags & 0x80) != 0) {
                        pos += 3 << ((imageFlags & 0x07) + 1); // local colour table
                    }
                    pos = skipSubBlocks(gif, pos + 1); // LZW minimum code size, then the data
                } else {
                    throw new IOException("Bad GIF block 0x" + Integer.toHexString(block));
                }
            }
            return new int[]{durationMs, loops};
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("Truncated GIF", e);
        }
    }

    private static int skipSubBlocks(byte[] gif, int pos) {
        int size;
        while ((size = gif[pos++] & 0xff) != 0) {
            pos += size;
        }
        return pos;
    }
}
