/*
 * Static text helpers: turn &-style colour codes into Bukkit chat colours, write bytes as
 * uppercase hex, and round doubles to a given number of decimals.
 */
package com.valletia;

import org.bukkit.ChatColor;

public class DBSUtils {
    
    /**
     * Each two-character code &0–&9, &a–&f, &k–&o and &r becomes its ChatColor string. Only
     * lowercase letters match, so "&A" stays as it is, and a null s throws NullPointerException.
     */
    public static String Colorize(String s) { 
        return s.replace("&0", ChatColor.BLACK.toString())
        .replace("&1", ChatColor.DARK_BLUE.toString())
        .replace("&2", ChatColor.DARK_GREEN.toString())
        .replace("&3", ChatColor.DARK_AQUA.toString())
        .replace("&4", ChatColor.DARK_RED.toString())
        .replace("&5", ChatColor.DARK_PURPLE.toString())
        .replace("&6", ChatColor.GOLD.toString())
        .replace("&7", ChatColor.GRAY.toString())
        .replace("&8", ChatColor.DARK_GRAY.toString())
        .replace("&9", ChatColor.BLUE.toString())
        .replace("&a", ChatColor.GREEN.toString())
        .replace("&b", ChatColor.AQUA.toString())
        .replace("&c", ChatColor.RED.toString())
        .replace("&d", ChatColor.LIGHT_PURPLE.toString())
        .replace("&e", ChatColor.YELLOW.toString())
        .replace("&f", ChatColor.WHITE.toString())
        .replace("&k", ChatColor.MAGIC.toString())
        .replace("&l", ChatColor.BOLD.toString())
        .replace("&m", ChatColor.STRIKETHROUGH.toString())
        .replace("&n", ChatColor.UNDERLINE.toString())
        .replace("&o", ChatColor.ITALIC.toString())
        .replace("&r", ChatColor.RESET.toString());
    }

    public static String BytesToHexString(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer(bytes.length*2);
        for (int i = 0; i < bytes.length; i++)
        {    
            // The high nibble is written first. For byte 0xA3 (-93 as a signed byte), -93 >> 4 is
            // -6, whose low four bits are 0xA, so 'A' is written; then 0xA3 gives '3'. ToHex masks
            // to four bits, so sign extension does no harm.
            sb.append(ToHex(bytes[i] >> 4));
            sb.append(ToHex(bytes[i]));
        }
        return sb.toString();
    }

    private static char ToHex(int nibble)
    {
        final char[] hexDigit = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
        };
        return hexDigit[nibble & 0x0F];
    }

    /**
     * Scales up, rounds to the nearest whole number with Math.round, then scales back: 3.14159
     * with precision 2 becomes 314.159, then 314, then 3.14.
     */
    public static double RoundDouble(double value, int precision) {
        double shift = Math.pow(10, precision);
        value *= shift;
        value = Math.round(value);
        value /= shift;
        return value;
    }
}
