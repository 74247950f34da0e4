package catfish.android.lib.CFWildcard;

import java.util.ArrayList;

/**
 * Matches text where "*" stands for any run of characters, including none, and "?" for exactly
 * one. A null or empty pattern matches nothing.
 */
public class CFWildcard
{
    private String[] mParts;
    private String   mSource;

    public CFWildcard(String wildcard)
    {
        super();

        setPattern(wildcard);
    }

    public void setPattern(String wildcard)
    {
        mSource = wildcard;
        // Cleared first, so a null pattern leaves no parts from an earlier call.
        mParts = null;

        if (wildcard == null)
        {
            return;
        }

        ArrayList<String> tokens = new ArrayList<String>();
        int start = 0;
        int length = wildcard.length();
        int i;

        // Step 1. Split the wildcard string into tokens.
        for (i = 0; i < length; i++)
        {
            char character = wildcard.charAt(i);

            if (character == '*' ||
                character == '?')
            {
                // Is there any string before the wildcard?
                if (start != i)
                {
                    // Then add this string to the tokens
                    tokens.add(wildcard.substring(start, i));
                }

                // Add wildcard to the tokens
                tokens.add(String.valueOf(character));

                start = i + 1;
            }
            else if (i == length - 1)
            {
                // The last character
                tokens.add(wildcard.substring(start, length));
            }
        }

        ArrayList<String> parts = new ArrayList<String>();
        int qcount = 0;
        boolean wcard = false;
        int size = tokens.size();

        // Step 2. Ignore unnecessary wildcards except "?". For example:
        //   "string1 **" => "string1 *"
        //   "string1 *"  => "string1 *"
        //   "string1 ?"  => "string1 ?"
        //   "string1 *?" => "string1 ?*"
        for (i = 0; i < size; i++)
        {
            String token = tokens.get(i);
            boolean literal = true;

            if (token.equals("*"))
            {
                wcard = true;
                literal = false;
            }
            else if (token.equals("?"))
            {
                qcount++;
                literal = false;
            }
            else
            {
                literal = true;
            }

            // Each run of wildcards is emitted at the next literal or at the end: every "?" first,
            // then at most one "*". For example "ab**?c" becomes "ab", "?", "*", "c".
            if ((i == size - 1) || literal)
            {
                while (qcount > 0)
                {
                    parts.add("?");
                    qcount--;
                }

                if (wcard)
                {
                    parts.add("*");
                }

                qcount = 0;
                wcard = false;
            }

            // Literal text follows the flushed wildcards.
            if (literal)
            {
                parts.add(token);
            }
        }

        mParts = parts.toArray(new String[parts.size()]);
    }

    public boolean match(String src)
    {
        // An empty part list cannot match anything, not even an empty source.
        if (mParts == null || mParts.length == 0 || src == null)
        {
            return false;
        }

        // Character cursor
        int c = 0;
        int size = src.length();
        int count = mParts.length;
        String part;
        boolean wcard = false;

        for (int i = 0; i < count; i++)
        {
            part = mParts[i];

            if (part.equals("*")) // Wildcard
            {
                if (i == count - 1)
                {
                    // Meet a trailing "*", all the remaining characters will match.
                    // Leave it at once.
                    return true;
                }

                wcard = true;
            }
            else if (c >= size)
            {
                return false;
            }
            else if (part.equals("?")) // Any character
            {
                c++;

                if (c == size && i == count - 1)
                {
                    // The last "?" consumed the last character, it will match, too.
                    return true;
                }
            }
            else if (wcard) // String after a wildcard
            {
                // The last part must end the source, so it uses the last occurrence of the string.
                // Any other part uses the first occurrence from the cursor, which leaves the most
                // characters for the parts after it. Example: "*a*b" on "xaxbxa" finds "a" at 1
                // and "b" at 3.
                int index = (i == count - 1) ? src.lastIndexOf(part) : src.indexOf(part, c);
                if (index < c)
                {
                    return false;
                }

                c = index + part.length();

                if (c >= size && i == count - 1)
                {
                    // Meet "*string1*string2", if all the other conditions pass,
                    // it will match, too.
                    return true;
                }

                wcard = false;
            }
            else // Normal string
            {
                if (!src.startsWith(part, c))
                {
                    return false;
                }

                c += part.length();

                if (c >= size && i == count - 1)
                {
                    // The last string reached the end of the source, it will match, too.
                    return true;
                }
            }
        }

        // All parts are used but characters remain, as with "abc" against "abcd".
        return false;
    }

    public static boolean match(String wildcard, String src)
    {
        // The pattern is parsed again on every call.
        return new CFWildcard(wildcard).match(src);
    }
}
