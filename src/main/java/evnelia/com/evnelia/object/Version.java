/*
 * Splits a dotted version once and orders two versions by their first differing part, compared as
 * numbers.
 */
package evnelia.com.evnelia.object;

// A dotted version number ("6.5", "6.10.1") compared part by part; missing parts count as 0
public class Version implements Comparable<Version> {
    private final String[] parts;

    public Version(String version) {
        this.parts = version.split("\\.");
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            // Integer parsing makes 6.10 newer than 6.9. A part such as "5b" makes parseInt throw
            // NumberFormatException.
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < other.parts.length ? Integer.parseInt(other.parts[i]) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }
}
