/*
 * Texts of the five languages. Each language is a UTF-8 resource named in languageFiles with one
 * string a line: line N is getText(N); a backslash followed by n stands for a line break. The lines
 * after the numbered texts hold the named tables (NAMES_LINE onwards). load throws when a file
 * cannot be read and keeps the texts and languageIndex it had.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Localization {
    // Drawn on the loading screen before any language file is read, so they are fixed.
    public static final String gameTitle = "Bubble Duel";
    public static final String subtitle = "Online Edition";
    public static final String loadingText = "Loading...";
    public static final String copyright = "(C) 2006 Mobile Mania";
    public static final String logoText = "BUBBLE DUEL";
    public static final String empty = "";

    public static String[] languageFiles = new String[]{"/en.txt", "/fr.txt", "/de.txt", "/it.txt", "/es.txt"};
    public static int languageIndex = 0;

    public static String[] characterNames;
    public static String[] opponentIntros;
    public static String[] opponentBios;
    public static String[] battleTexts;
    public static String[] titleTexts;

    // First line after the numbered texts; the tables follow in this order and size.
    private static final int NAMES_LINE = 346;
    private static final int OPPONENTS = 6;
    private static final int BATTLE_TEXTS = 5;
    private static final int TOPICS = 4;

    private static String[] texts;

    public static final String getText(int index) {
        return texts[index];
    }

    public static final void load(int index) {
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader(Localization.class.getResourceAsStream(languageFiles[index]), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
                    line.setCharAt(line.length() - 1, '\n');
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString());
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        // Too few lines fail here, before anything is replaced.
        String[] names = copyLines(loaded, NAMES_LINE, OPPONENTS);
        String[] intros = copyLines(loaded, NAMES_LINE + OPPONENTS, OPPONENTS);
        String[] bios = copyLines(loaded, NAMES_LINE + 2 * OPPONENTS, OPPONENTS);
        String[] battles = copyLines(loaded, NAMES_LINE + 3 * OPPONENTS, BATTLE_TEXTS);
        String[] topics = copyLines(loaded, NAMES_LINE + 3 * OPPONENTS + BATTLE_TEXTS, TOPICS);
        characterNames = names;
        opponentIntros = intros;
        opponentBios = bios;
        battleTexts = battles;
        titleTexts = topics;
        texts = loaded;
        languageIndex = index;
    }

    private static String[] copyLines(String[] lines, int start, int count) {
        String[] copy = new String[count];
        System.arraycopy(lines, start, copy, 0, count);
        return copy;
    }
}
