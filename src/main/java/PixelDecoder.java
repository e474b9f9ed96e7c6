/**
 * Turns the bytes of a stored picture into ARGB pixels for Image.createRGBImage: four bytes a
 * pixel, big-endian ARGB; the size is stored beside them.
 */
public class PixelDecoder {

    /**
     * @param data stored picture bytes
     * @return one ARGB value for each four bytes
     */
    public static int[] decode(byte[] data) {
        // Trailing bytes short of a full pixel are dropped: 10 bytes give 2 pixels.
        int[] pixels = new int[data.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = i * 4;
            // The masks stop sign extension: bytes FF 00 80 00 give 0xFF008000.
            pixels[i] = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16)
                    | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
        }
        return pixels;
    }
}
