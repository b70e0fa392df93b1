// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * A pipeline in a compact binary form: each value is a type tag followed by its content. Documents
 * (IData) come back as Values; arrays keep their element type when it is String, IData or String[].
 * A value of any other type cannot be written (InvalidDatatypeException).
 */
public class RPCBinCoder2 extends Coder {

    private static final int MAGIC = 0x49444232; // "IDB2"

    private static final byte NULL = 0, STRING = 1, IDATA = 2, ARRAY = 3, INTEGER = 4, LONG = 5, BOOLEAN = 6,
            DOUBLE = 7, FLOAT = 8, SHORT = 9, BYTE = 10, BYTES = 11, CHARACTER = 12, BIG_DECIMAL = 13,
            BIG_INTEGER = 14, DATE = 15;

    private static final byte OF_OBJECT = 0, OF_STRING = 1, OF_IDATA = 2, OF_STRING_ARRAY = 3;

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException, InvalidDatatypeException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(MAGIC);
        write(out, data == null ? new Values() : data);
        out.flush();
    }

    @Override
    public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
        DataInputStream in = new DataInputStream(is);
        if (in.readInt() != MAGIC) {
            throw new InvalidDatatypeException("Content is not a binary encoded pipeline");
        }
        Object value = read(in);
        if (!(value instanceof IData)) {
            throw new InvalidDatatypeException("Content is not a document");
        }
        return Values.use((IData) value);
    }

    private static void write(DataOutputStream out, Object value) throws IOException, InvalidDatatypeException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeString(out, (String) value);
        } else if (value instanceof IData) {
            out.writeByte(IDATA);
            IDataCursor cursor = ((IData) value).getCursor();
            int size = 0;
            while (cursor.next()) {
                size++;
            }
            out.writeInt(size);
            cursor = ((IData) value).getCursor();
            while (cursor.next()) {
                String key = cursor.getKey();
                out.writeBoolean(key != null);
                if (key != null) {
                    writeString(out, key);
                }
                write(out, cursor.getValue());
            }
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            Class<?> type = array.getClass().getComponentType();
            out.writeByte(ARRAY);
            out.writeByte(type == String.class ? OF_STRING : type == IData.class ? OF_IDATA
                    : type == String[].class ? OF_STRING_ARRAY : OF_OBJECT);
            out.writeInt(array.length);
            for (Object element : array) {
                write(out, element);
            }
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) value);
        } else if (value instanceof Byte) {
            out.writeByte(BYTE);
            out.writeByte((Byte) value);
        } else if (value instanceof Character) {
            out.writeByte(CHARACTER);
            out.writeChar((Character) value);
        } else if (value instanceof BigDecimal) {
            out.writeByte(BIG_DECIMAL);
            writeString(out, value.toString());
        } else if (value instanceof BigInteger) {
            out.writeByte(BIG_INTEGER);
            writeString(out, value.toString());
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else {
            throw new InvalidDatatypeException("Cannot encode a value of type " + value.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException, InvalidDatatypeException {
        byte tag = in.readByte();
        switch (tag) {
        case NULL:
            return null;
        case STRING:
            return readString(in);
        case IDATA: {
            int size = in.readInt();
            Values values = new Values();
            IDataCursor cursor = values.getCursor();
            for (int i = 0; i < size; i++) {
                String key = in.readBoolean() ? readString(in) : null;
                cursor.insertAfter(key, read(in));
            }
            return values;
        }
        case BYTES: {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return bytes;
        }
        case ARRAY: {
            byte of = in.readByte();
            int length = in.readInt();
            Object[] array = of == OF_STRING ? new String[length] : of == OF_IDATA ? new IData[length]
                    : of == OF_STRING_ARRAY ? new String[length][] : new Object[length];
            for (int i = 0; i < length; i++) {
                array[i] = read(in);
            }
            return array;
        }
        case INTEGER:
            return in.readInt();
        case LONG:
            return in.readLong();
        case BOOLEAN:
            return in.readBoolean();
        case DOUBLE:
            return in.readDouble();
        case FLOAT:
            return in.readFloat();
        case SHORT:
            return in.readShort();
        case BYTE:
            return in.readByte();
        case CHARACTER:
            return in.readChar();
        case BIG_DECIMAL:
            return new BigDecimal(readString(in));
        case BIG_INTEGER:
            return new BigInteger(readString(in));
        case DATE:
            return new Date(in.readLong());
        default:
            throw new InvalidDatatypeException("Unknown value tag " + tag);
        }
    }

    /** Length-prefixed UTF-8, so strings longer than writeUTF's 64 KB limit pass too. */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
