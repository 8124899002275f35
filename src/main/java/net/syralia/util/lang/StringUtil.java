package net.syralia.util.lang;

import java.util.Collection;

/**
 * Text helpers for indented, wrapped output and unique names.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Starts every line of text with indent; a line longer than width characters is cut into
     * pieces of width. Integer.MAX_VALUE means no cutting.
     */
    public static String wrapLines(String text, int width, String indent) {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            do {
                int cut = Math.min(width, line.length());
                appendLine(sb, indent, line.substring(0, cut));
                line = line.substring(cut);
            } while (line.length() > 0);
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Like wrapLines, but a long line is broken between words; a single word longer than width
     * stands on a line of its own.
     */
    public static String wrapWords(String text, int width, String indent) {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String[] words = lines[i].split(" ");
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < words.length; j++) {
                if (line.length() > 0 && line.length() + 1 + words[j].length() > width) {
                    appendLine(sb, indent, line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(words[j]);
            }
            appendLine(sb, indent, line.toString());
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Returns name followed by the lowest number from 1 that gives a name not in taken, with name
     * shortened where needed so the result has at most maxLength characters.
     */
    public static String uniqify(String name, Collection taken, int maxLength) {
        for (int n = 1; ; n++) {
            String suffix = Integer.toString(n);
            String base = name.substring(0, Math.min(name.length(), maxLength - suffix.length()));
            String candidate = base + suffix;
            if (!taken.contains(candidate)) {
                return candidate;
            }
        }
    }

    private static void appendLine(StringBuilder sb, String indent, String line) {
        sb.append(indent).append(line).append("\n");
    }
}
