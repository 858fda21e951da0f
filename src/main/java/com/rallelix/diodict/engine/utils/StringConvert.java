/*
 * Converts between Java strings and the engine's UTF-16LE byte arrays. Incoming bytes are cut at
 * the first zero two-byte unit and decoded. Optionally, each "%U<digits>?" sequence is replaced
 * with the character the engine maps that symbol code to. Outgoing strings become plain UTF-16LE
 * bytes.
 */
package com.rallelix.diodict.engine.utils;

import com.rallelix.diodict.engine.EngineNative;

import java.nio.charset.StandardCharsets;

public class StringConvert {

    /**
     * Counts bytes in two-byte steps up to the first 0x0000 unit. Arrays shorter than 2 are
     * returned at their own length. Example: {0x41,0,0x42,0,0,0,0x43,0} gives 4. The method
     * assumes the array holds whole two-byte units.
     */
    private static int utf16Length(byte[] bytes) {
        int len = bytes.length;
        if (len > 1) {
            len = 0;
            for (int i = 0; i < bytes.length; i += 2) {
                if (bytes[i] != 0 || bytes[i + 1] != 0) {
                    len += 2;
                } else {
                    break;
                }
            }
        }
        return len;
    }

    /**
     * The digits are parsed as decimal, so a non-digit throws NumberFormatException. Codes and
     * results beyond 16 bits are truncated by the short casts.
     */
    private static short parseDioSymbol(String orignal, int begin, int end) {
        int ksc = Integer.parseInt(orignal.substring(begin, end));
        int unicode = EngineNative.LibGetUnicodeFromDioSymbol((short) ksc);
        return (short) unicode;
    }
    // Replaces each "%U<code>?" sequence with the character the engine maps the Dio symbol code to.
    private static String decodeUnicodeSymbols(String s) {
        if(s == null) {
            return null;
        }
        int length = s.length();
        String word;
        if (s.contains("%U")) {
            // The smallest sequence "%Ux?" has 4 characters. A sequence without a closing '?' is
            // copied as it is, so the output can be as long as the input.
            if (length < 4) return null;
            boolean isUnicodeFounded = false;
            char[] chars = new char[length];
            int bufferIndex = 0;

            for(int i = 0; i < length; ++i) {
                // Needs a '?' somewhere at or after i, not necessarily right after the digits.
                // Example: in "a%U123?b" at i=1, start=3 and end=6, "123" is decoded, and i moves
                // to 5 and then to 6.
                if (i + 1 < length && s.charAt(i) == '%' && s.charAt(i + 1) == 'U' && s.indexOf("?", i) != -1) {
                    isUnicodeFounded = true;
                    int start = s.indexOf("%U", i) + 2;
                    int end = s.indexOf("?", i);
                    chars[bufferIndex++] = (char)StringConvert.parseDioSymbol(s, start, end);
                    i += end - start + 1;
                } else {
                    // That '?' at index 6 is skipped here rather than by the jump. Once any
                    // sequence has been decoded, every later '?' in the string is dropped, literal
                    // ones included.
                    if (isUnicodeFounded && s.charAt(i) == '?')
                        continue;
                    chars[bufferIndex++] = s.charAt(i);

                }
            }
            word = new String(chars, 0, bufferIndex);
        } else
            word = s.substring(0, length);
        return word;
    }

    /**
     * Copies at most length bytes. Positions beyond def's end stay zero.
     */
    private static byte[]	 copyPrefix(int length, byte[] def) {
        byte[] bb = new byte[length];
        for (int i = 0; i < length && def.length > i; i++) {
            bb[i] = def[i];
        }
        return bb;
    }

    public static String convertByteToString(byte[] byteData, boolean needDecodeUnicodeSymbols) {

        if (byteData == null) {
            return null;
        }

        // Only the bytes before the terminator are decoded, for example {0x41,0,0,0,0x43,0} gives
        // "A".
        return needDecodeUnicodeSymbols ? decodeUnicodeSymbols(new String(copyPrefix(utf16Length(byteData), byteData), StandardCharsets.UTF_16LE)) : new String(copyPrefix(utf16Length(byteData), byteData), StandardCharsets.UTF_16LE);
    }

    public static byte[] convertSearchWordToByte(String word) {
        // No terminating zero unit and no byte-order mark are added.
        return word == null ? null : word.getBytes(StandardCharsets.UTF_16LE);
    }
}
