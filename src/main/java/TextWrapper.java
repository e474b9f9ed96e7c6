import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into the lines that fit a width in a font.
 */
public class TextWrapper {

    /**
     * Breaks the text at its line feeds and between words, so that the first line fits
     * firstLineWidth and the others lineWidth; a word wider than a line is broken between
     * characters.
     */
    public static String[] wrap(String text, Font font, int firstLineWidth, int lineWidth) {
        Vector lines = new Vector();
        // Only the first line of the whole text gets firstLineWidth.
        int width = firstLineWidth;
        String[] paragraphs = StringUtils.split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            // A single character stays on its own line even when it is wider than the width.
            while (font.stringWidth(rest) > width && rest.length() > 1) {
                int end = rest.length() - 1;
                // Shortens until the prefix fits; end stays at least 1, so every line takes a
                // character and the loop ends.
                while (end > 1 && font.substringWidth(rest, 0, end) > width) {
                    end--;
                }
                // Breaks at the last space at or before end; a space at index 0 is not used.
                int space = rest.lastIndexOf(' ', end);
                if (space > 0) {
                    end = space;
                }
                lines.addElement(rest.substring(0, end));
                // The break space is dropped; a break between characters drops nothing.
                rest = rest.substring(space > 0 ? end + 1 : end);
                width = lineWidth;
            }
            lines.addElement(rest);
            // Each later paragraph starts with lineWidth, even when its first line fit.
            width = lineWidth;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
