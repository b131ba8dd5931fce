package com.tutk.tutk.kalay.utils;

public class Util {
    /** Whether the password mixes letters and digits. */
    public static boolean isMuxCharNum(String password) {
        // null gives false. At least one ASCII letter and one digit are needed: "abc1" passes,
        // "abc" fails.
        return password != null && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }
}
