/*
 * Formats one value as two lowercase hex digits with %02x, so byte 10 gives "0a"; both kind values
 * behave the same.
 */
package app.web;

import functions.Callback;

import java.util.Arrays;

// Formata um Byte em duas casas hexadecimais
public final class HexFormatter implements Callback {
    public final int kind;
    public HexFormatter(int kind) { this.kind = kind; }

    @Override
    public final Object accept(Object it) {
        switch (this.kind) {
            case 0:
                // The value is wrapped as a one-element varargs array.
                return String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
        }
    }
}
