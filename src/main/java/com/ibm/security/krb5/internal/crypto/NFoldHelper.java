package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold of RFC 3961, 5.1: the input repeated, each repetition rotated 13 bits further to
 * the right, to the least common multiple of the input and output lengths, and the output-sized
 * blocks of that added with one's-complement addition.
 */
final class NFoldHelper {
    private final byte[] input;

    NFoldHelper(byte[] input) {
        this.input = input.clone();
    }

    NFoldHelper(String input) {
        this(input.getBytes(StandardCharsets.UTF_8));
    }

    /** The n-fold of the input to the given number of bytes. */
    byte[] fold(int outBytes) {
        int inBits = input.length * 8;
        int total = lcm(input.length, outBytes);
        int[] sum = new int[outBytes];

        // byte k of the repeated, rotated input; repetition r is rotated right 13 * r bits
        for (int k = 0; k < total; k++) {
            int rotation = 13 * (k / input.length) % inBits;
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                int source = ((k % input.length) * 8 + bit - rotation + inBits) % inBits;
                int b = (input[source / 8] >>> (7 - source % 8)) & 1;
                value |= b << (7 - bit);
            }
            sum[k % outBytes] += value;
        }

        // one's-complement addition: carries go to the next byte up, and from the top to the bottom
        int carry = 0;
        do {
            for (int i = outBytes - 1; i >= 0; i--) {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xff;
            }
        } while (carry != 0);

        byte[] out = new byte[outBytes];
        for (int i = 0; i < outBytes; i++) {
            out[i] = (byte) sum[i];
        }
        return out;
    }

    private static int lcm(int a, int b) {
        int x = a;
        int y = b;
        while (y != 0) {
            int t = x % y;
            x = y;
            y = t;
        }
        return a / x * b;
    }
}
