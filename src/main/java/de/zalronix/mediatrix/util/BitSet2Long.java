/*
 * Packs bits 0 to 63 of a BitSet into a long, with bit i adding 2^i, and unpacks it; toLong maps
 * null to 0 and ignores bits from 64 up.
 */
package de.zalronix.mediatrix.util;

import java.util.BitSet;

/**
 * Wandelt ein BitSet (Bits 0..63) in eine Zahl fuer die Datenbank und zurueck.
 */
public final class BitSet2Long {

    private BitSet2Long() {
    }

    public static long toLong(BitSet bits) {
        long value = 0L;
        if (bits != null) {
            // E.g. bits {0, 3} give 1 + 8 = 9; bit 63 makes the long negative.
            for (int i = bits.nextSetBit(0); i >= 0 && i < 64; i = bits.nextSetBit(i + 1)) {
                value |= 1L << i;
            }
        }
        return value;
    }

    public static BitSet fromLong(long value) {
        BitSet bits = new BitSet();
        for (int i = 0; i < 64; i++) {
            if ((value & (1L << i)) != 0) {
                bits.set(i);
            }
        }
        return bits;
    }
}
