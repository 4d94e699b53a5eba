package app.web;

import br.com.zenderia.cortex.Whisper;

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
                ((Byte) it).getClass();
                return String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
            default:
                ((Byte) it).getClass();
                // Both kinds produce the same output.
                int w = Whisper.NONE;
                return String.format("%02x", Arrays.copyOf(new Object[]{it}, 1));
        }
    }
}
