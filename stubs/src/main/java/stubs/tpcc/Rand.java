// Stand-in for the TPC-C kit's random data rules: uniform and NURand numbers, a-strings,
// n-strings, customer last names from the ten syllables, and zip codes.
package stubs.tpcc;

import java.util.concurrent.ThreadLocalRandom;

final class Rand {
    private static final String[] SYLLABLES = {"BAR", "OUGHT", "ABLE", "PRI", "PRES", "ESE", "ANTI", "CALLY",
        "ATION", "EING"};
    private static final char[] ALNUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

    /** NURand constants C for last names, customer ids and item ids. */
    final int cLast;
    final int cId;
    final int iId;

    Rand(int cLast, int cId, int iId) {
        this.cLast = cLast;
        this.cId = cId;
        this.iId = iId;
    }

    static Rand newLoadConstants() {
        return new Rand(between(0, 255), between(0, 1023), between(0, 8191));
    }

    /** Run-time constants: C for last names differs from the load's by 65..119, never 96 or 112. */
    static Rand runConstants(int loadCLast) {
        int c;
        int delta;
        do {
            c = between(0, 255);
            delta = Math.abs(c - loadCLast);
        } while (delta < 65 || delta > 119 || delta == 96 || delta == 112);
        return new Rand(c, between(0, 1023), between(0, 8191));
    }

    static int between(int lo, int hi) {
        return ThreadLocalRandom.current().nextInt(lo, hi + 1);
    }

    static double money(double lo, double hi) {
        return Math.round(ThreadLocalRandom.current().nextDouble(lo, hi) * 100) / 100.0;
    }

    int nuRand(int a, int x, int y) {
        int c = a == 255 ? cLast : a == 1023 ? cId : iId;
        return (((between(0, a) | between(x, y)) + c) % (y - x + 1)) + x;
    }

    static String aString(int min, int max) {
        int len = between(min, max);
        char[] s = new char[len];
        for (int i = 0; i < len; i++) {
            s[i] = ALNUM[ThreadLocalRandom.current().nextInt(ALNUM.length)];
        }
        return new String(s);
    }

    static String nString(int min, int max) {
        int len = between(min, max);
        char[] s = new char[len];
        for (int i = 0; i < len; i++) {
            s[i] = (char) ('0' + ThreadLocalRandom.current().nextInt(10));
        }
        return new String(s);
    }

    /** 26..50 characters, one in ten holding "ORIGINAL" at a random place. */
    static String dataWithOriginal() {
        String s = aString(26, 50);
        if (between(1, 10) == 1) {
            int pos = between(0, s.length() - 8);
            s = s.substring(0, pos) + "ORIGINAL" + s.substring(pos + 8);
        }
        return s;
    }

    static String zip() {
        return nString(4, 4) + "11111";
    }

    static String state() {
        return "" + (char) ('A' + between(0, 25)) + (char) ('A' + between(0, 25));
    }

    static String lastName(int num) {
        return SYLLABLES[num / 100] + SYLLABLES[(num / 10) % 10] + SYLLABLES[num % 10];
    }

    /** Last name of a run-time customer lookup. */
    String randomLastName() {
        return lastName(nuRand(255, 0, 999));
    }
}
