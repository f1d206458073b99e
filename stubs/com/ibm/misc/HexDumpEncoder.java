// Stand-in for the vendor runtime's hex dump encoder: writes offset, hex and
// printable characters, 16 bytes a line.
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Each overload gathers the whole input into one byte array, builds the dump in memory, pads a
 * short last line so its text column lines up, and writes it once.
 */
public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        encodeBuffer(data, out);
    }

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            sb.append(String.format("%04X: ", line));
            StringBuilder text = new StringBuilder();
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    sb.append(String.format("%02X ", data[i]));
                    char c = (char) (data[i] & 0xff);
                    text.append(c >= 0x20 && c < 0x7f ? c : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(text).append('\n');
        }
        out.write(sb.toString().getBytes("US-ASCII"));
    }
}
