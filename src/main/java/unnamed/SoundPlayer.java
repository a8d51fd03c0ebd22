package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Plays the sounds /sound0.wav../sound6.wav one at a time, and recolours indexed PNGs through their palette.
public final class SoundPlayer implements PlayerListener {
    private static int volume;
    private static Player player;
    private static int soundId = -1;

    // Level 0..100, kept for the sounds that follow and given to the one playing, if any (a player
    // without a VolumeControl, or closed meanwhile by another thread, is left as it is).
    public static void setVolume(int level) {
        volume = level;
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            control.setLevel(level);
        } catch (Exception e) {
        }
    }

    // Starts sound id unless it is the one playing; returns id + 1 while it has a player, else 0.
    // A sound that cannot play (no audio device) is not tried again until another is asked for.
    public final int play(int id) {
        if (id != soundId) {
            stop();
            soundId = id;
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
                player.addPlayerListener(this);
                player.realize();
                setVolume(volume);
                player.start();
            } catch (Exception e) {
                stop();
                soundId = id;
            }
        }
        return player == null ? 0 : id + 1;
    }

    // Stops and frees the sound playing; returns the new state, 0.
    public final int stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        soundId = -1;
        return 0;
    }

    // A sound that ended may be started again by the next play().
    public final void playerUpdate(Player p, String event, Object data) {
        if (p == player && PlayerListener.END_OF_MEDIA.equals(event)) {
            soundId = -1;
        }
    }

    // Copy of the PLTE data (RGB triplets) of a PNG.
    public static byte[] extractChunk(byte[] png) {
        int pos = findPalette(png);
        byte[] palette = new byte[readInt(png, pos)];
        System.arraycopy(png, pos + 8, palette, 0, palette.length);
        return palette;
    }

    // RGB of hue 0..359 degrees, saturation and lightness 0..255.
    public static byte[] hslToRgb(int hue, int saturation, int lightness) {
        int chroma = (255 - Math.abs(2 * lightness - 255)) * saturation / 255;
        int x = chroma * (60 - Math.abs(hue % 120 - 60)) / 60;
        int m = lightness - chroma / 2;
        int sector = hue % 360 / 60;
        int r = (sector == 0 || sector == 5) ? chroma : (sector == 1 || sector == 4) ? x : 0;
        int g = (sector == 1 || sector == 2) ? chroma : (sector == 0 || sector == 3) ? x : 0;
        int b = (sector == 3 || sector == 4) ? chroma : (sector == 2 || sector == 5) ? x : 0;
        return new byte[]{(byte) (r + m), (byte) (g + m), (byte) (b + m)};
    }

    // Writes palette over the PNG's PLTE data, renews the chunk's CRC and decodes the PNG.
    public static Image buildImage(byte[] png, byte[] palette) {
        int pos = findPalette(png);
        System.arraycopy(palette, 0, png, pos + 8, palette.length);
        int end = pos + 8 + readInt(png, pos);
        int crc = -1;
        for (int i = pos + 4; i < end; i++) {
            crc ^= png[i] & 255;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        crc = ~crc;
        for (int k = 0; k < 4; k++) {
            png[end + k] = (byte) (crc >> (24 - 8 * k));
        }
        return Image.createImage(png, 0, png.length);
    }

    // Copy of image with each colour channel scaled by that of rgb; no image gives none.
    public static Image tint(Image image, int rgb) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (p & 0xFF000000) | ((p >> 16 & 255) * (rgb >> 16 & 255) / 255) << 16
                    | ((p >> 8 & 255) * (rgb >> 8 & 255) / 255) << 8 | (p & 255) * (rgb & 255) / 255;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    // Offset of the PLTE chunk's length field; chunks start after the 8-byte signature.
    private static int findPalette(byte[] png) {
        int pos = 8;
        while (png[pos + 4] != 'P' || png[pos + 5] != 'L' || png[pos + 6] != 'T' || png[pos + 7] != 'E') {
            pos += readInt(png, pos) + 12;
        }
        return pos;
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255);
    }
}
