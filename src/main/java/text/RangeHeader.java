/*
 * Pairs a regex matcher with the text it ran on, and MatchGroups reads capture groups through that
 * matcher.
 */
package text;

import java.util.regex.Matcher;

/**
 * A Range header that matched; its groups are made when first asked for.
 */
public final class RangeHeader {
    public final Matcher matcher;
    public final CharSequence input;
    /**
     * The constructor does not set this field, so it stays null until other code assigns it.
     */
    public MatchGroups groups;

    public RangeHeader(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }
}
