/*
 * Splits a string into tokens separated by any character of delimiters, keeping one read position
 * that nextToken advances and remainder reads from.
 */
package unnamed;

public final class Tokenizer {

    private String input;
    public String delimiters;
    private int position;

    /**
     * Leading delimiters are skipped only here, so hasMoreTokens is true whenever any character
     * remains, even a delimiter.
     */
    public Tokenizer(String buffer, String delimChars) {
        this.input = buffer;
        this.delimiters = delimChars;
        this.position = 0;
        this.skipDelimiters();
    }

    private void skipDelimiters() {
        while (this.position < this.input.length()) {
            int c = (int) this.input.charAt(this.position);
            if (this.delimiters.indexOf(c) < 0) {
                break;
            }
            this.position++;
        }
    }

    public final boolean hasMoreTokens() {
        return this.position < this.input.length();
    }

    /**
     * Reads up to the next delimiter, then steps past exactly one delimiter. Repeated delimiters
     * therefore give null: 'a,,b' yields 'a', null, 'b'.
     */
    public final String nextToken() {
        if (this.position >= this.input.length()) {
            return null;
        }

        int begin = this.position;
        while (this.position < this.input.length()) {
            int c = (int) this.input.charAt(this.position);
            if (this.delimiters.indexOf(c) >= 0) {
                break;
            }
            this.position++;
        }

        int end = this.position++;
        return begin == end ? null : this.input.substring(begin, end);
    }

    /**
     * After the last token the position is one past the length (4 for 'tcp'), so substring throws
     * and "" is returned.
     */
    public final String remainder() {
        try {
            return this.input.substring(this.position);
        } catch (StringIndexOutOfBoundsException ex) {
            return "";
        }
    }
}
