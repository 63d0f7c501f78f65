/*
 * Turns a string into uppercase hexadecimal text of its bytes. parseAscii masks each byte to 0 to
 * 255, and toHex writes each value recursively, highest digit first. Digits are not padded, so a
 * byte below 16 adds only one character.
 */
package com.evvivo.ibraceletplus.rungps.utils;

public class StringToAscii {

    private static String toHexUtil(int n) {
        String rt = "";
        switch (n) {
            case 10:
                rt += "A";
                break;
            case 11:
                rt += "B";
                break;
            case 12:
                rt += "C";
                break;
            case 13:
                rt += "D";
                break;
            case 14:
                rt += "E";
                break;
            case 15:
                rt += "F";
                break;
            default:
                rt += n;
        }
        return rt;

    }

    /**
     * For 255, s and y are both 15. The recursive call on 15 returns F at once, then F is
     * appended, giving FF. For 10 the method returns A alone.
     */
    public static String toHex(int n) {
        StringBuilder sb = new StringBuilder();
        int s = n / 16;
        int y = n % 16;
        if (s != 0) {
            sb.append(toHex(s));
        } else {
            return toHexUtil(y);
        }
        sb.append(toHexUtil(y));
        return sb.toString();
    }

    public static String parseAscii(String str) {

        StringBuilder sb = new StringBuilder();
        // Uses the platform default charset. Bytes are masked to the range 0 to 255.
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {
            sb.append(toHex(bs[i] & 0xFF));
        }

        return sb.toString();

    }
}
