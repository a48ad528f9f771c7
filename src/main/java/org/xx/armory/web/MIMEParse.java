package org.xx.armory.web;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.xx.armory.commons.Validators;

/**
 * Picks the MIME type an HTTP Accept header rates highest.
 */
public final class MIMEParse {

    private MIMEParse() {
    }

    /**
     * Finds the supported MIME type the Accept header rates highest.
     * <p>
     * Each range of the header ({@code type/subtype;params;q=...}, q defaults to 1, {@code *} is {@code *}/{@code *})
     * rates a supported type by its most specific matching range. Between equal q values the more specific range
     * wins; a tie that remains (e.g. a bare {@code *}/{@code *}) gives "", so the caller decides.
     *
     * @param supported
     *     the supported MIME types, lower-cased.
     * @param accept
     *     the Accept header.
     * @return the best supported type, or "" if none is acceptable or several tie.
     */
    public static String bestMatch(final Collection<String> supported, final String accept) {
        Validators.notNull(supported, "supported");

        // A null header counts as empty. "" splits into the one range "", which has no type and
        // matches nothing, so the result is "". The header is lower-cased to match the lower-cased
        // supported types.
        final String[] ranges = StringUtils.defaultString(accept).toLowerCase().split(",");
        String best = "";
        float bestQ = 0;
        int bestFitness = -1;
        boolean tie = false;
        for (final String type : supported) {
            final String[] target = parse(type);
            float q = 0;
            int fitness = -1;
            for (final String range : ranges) {
                final String[] r = parse(range);
                final int f = fitness(target, r);
                // Strictly greater, so among ranges of equal fitness the first one in the header
                // sets q.
                if (f > fitness) {
                    fitness = f;
                    // An unparsable q counts as 0, which rejects the type.
                    q = NumberUtils.toFloat(r[r.length - 1], 0);
                }
            }
            // q=0, or no matching range, means the type is not acceptable at all.
            if (q <= 0) {
                continue;
            }
            if (q > bestQ || (q == bestQ && fitness > bestFitness)) {
                best = type;
                bestQ = q;
                bestFitness = fitness;
                tie = false;
            } else if (q == bestQ && fitness == bestFitness) {
                tie = true;
            }
        }

        return tie ? "" : best;
    }

    /**
     * Splits a media range into type, subtype, "name=value" params and, last, its q value ("1" if absent).
     */
    private static String[] parse(final String range) {
        final String[] parts = range.split(";");
        String type = parts[0].trim();
        if ("*".equals(type)) {
            type = "*/*";
        }
        final int sp = type.indexOf('/');
        // ret has room for type, subtype and every param; result then trims it to n entries plus
        // q.
        final String[] ret = new String[parts.length + 2];
        ret[0] = sp < 0 ? type : type.substring(0, sp).trim();
        ret[1] = sp < 0 ? "" : type.substring(sp + 1).trim();
        String q = "1";
        int n = 2;
        for (int i = 1; i < parts.length; i++) {
            // Spaces are removed, so "q = 0.5" is still read as q.
            final String param = parts[i].replace(" ", "");
            if (param.startsWith("q=")) {
                q = param.substring(2);
            } else if (!param.isEmpty()) {
                ret[n++] = param;
            }
        }
        final String[] result = new String[n + 1];
        System.arraycopy(ret, 0, result, 0, n);
        result[n] = q;
        return result;
    }

    /**
     * Rates how well a range matches a type: -1 for no match, else 100 for the type, 10 for the subtype and 1 per
     * equal param.
     */
    private static int fitness(final String[] target, final String[] range) {
        final boolean typeMatch = "*".equals(range[0]) || range[0].equals(target[0]);
        final boolean subtypeMatch = "*".equals(range[1]) || range[1].equals(target[1]);
        if (!typeMatch || !subtypeMatch) {
            return -1;
        }
        int ret = (range[0].equals(target[0]) ? 100 : 0) + (range[1].equals(target[1]) ? 10 : 0);
        // Both loops skip type, subtype and the last entry, which is q.
        for (int i = 2; i < range.length - 1; i++) {
            for (int j = 2; j < target.length - 1; j++) {
                if (range[i].equals(target[j])) {
                    ret++;
                }
            }
        }
        return ret;
    }
}
