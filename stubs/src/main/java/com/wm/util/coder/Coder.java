// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.util.Values;

/** Writes and reads a pipeline (Values) in one wire format. */
public abstract class Coder {

    public abstract String getContentType();

    public abstract void encode(OutputStream os, Values data) throws IOException, InvalidDatatypeException;

    public abstract Values decode(InputStream is) throws IOException, InvalidDatatypeException;

    public byte[] encodeToBytes(Values data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            encode(out, data);
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public Values readFromFile(java.io.File file) throws IOException {
        try (InputStream is = new java.io.FileInputStream(file)) {
            return decode(is);
        }
    }

    public Values decodeFromBytes(byte[] data) throws IOException {
        try {
            return decode(new ByteArrayInputStream(data));
        } catch (InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
