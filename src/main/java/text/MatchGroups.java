/*
 * Reads a capture group by index from the matcher of a RangeHeader. The result is null for a group
 * that took no part in the match.
 */
package text;

public final class MatchGroups {
    public final RangeHeader match;

    public MatchGroups(RangeHeader match) {
        this.match = match;
    }

    public Object get(int index) {
        return this.match.matcher.group(index);
    }
}
