package com.jalvibex.library.logs;

import com.jalvibex.library.util.CharClasses;

import java.util.List;

/**
 * Helpers for logcat headers. Positions are indexes into the header's characters.
 */
class LogcatParser {

    /**
     * Keeps the character at index 0 plus everything from pos on. For example, "[abc" with pos 2
     * gives "[bc". The text must not be empty.
     */
    static String keepFirstCharAndTail(String text, int pos) {
        char[] cur = text.toCharArray();
        StringBuilder sb = new StringBuilder();

        sb.append(cur[0]);

        for (int i = pos; i < cur.length; i++) {
            sb.append(cur[i]);
        }

        return sb.toString();
    }

    static Character nextNonSpaceChar(char[]chars, int pos) {

        while (pos < chars.length && chars[pos] == ' ') {
            pos++;
        }

        if (pos == chars.length - 1) {
            return null;
        }

        return chars[pos];
    }

    /**
     * Skips to the first character in numberChars, reads the run of such characters, and parses it
     * as decimal, or as hex after "0x" ("0x1f" gives 31). If no value is read, position is left
     * unchanged. Text that is not a number throws NumberFormatException.
     */
    static void parseNumberAt(char[] chars, int startPos, ParseState outState) {
        outState.value = null;

        int pos = startPos;

        while (pos < chars.length && !CharClasses.numberChars.contains(chars[pos])) {
            pos++;
        }

        if (pos == chars.length - 1) {
            return;
        }

        String val = "";

        while (pos < chars.length && CharClasses.numberChars.contains(chars[pos])) {
            val += chars[pos];
            pos++;
        }

        final String hexPrefix = "0x";

        if (val.startsWith(hexPrefix)) {
            if (val.length() > hexPrefix.length()) {
                outState.value = Integer.valueOf(val.substring(hexPrefix.length()), 16);
            }
        } else {
            outState.value = Integer.valueOf(val);
        }

        outState.position = pos;
    }

    /**
     * Returns the index of the first line wrapped in "[" and "]", or -1.
     */
    static int findHeaderIndex(List<String> messages) {

        for (int i = 0; i < messages.size(); i++) {
            String msg = messages.get(i);
            if (msg.startsWith("[") && msg.endsWith("]")) {
                return i;
            }
        }

        return -1;
    }
}
