// Stand-in for Ice's OutputStream (own runtime): writes the Ice encoding 1.1, class values in the compact format.
package com.zeroc.Ice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.OptionalInt;

public class OutputStream
{
    // Slice flags of the encoding 1.1.
    static final int FLAG_TYPE_ID_STRING = 1, FLAG_TYPE_ID_INDEX = 2, FLAG_OPTIONAL_MEMBERS = 4, FLAG_LAST_SLICE = 32;
    static final int OPTIONAL_END_MARKER = 0xFF;

    /** An open encapsulation: class instances and type ids are numbered within it. */
    private static final class Encaps
    {
        int start;
        IdentityHashMap<Value, Integer> instances = new IdentityHashMap<>();
        Map<String, Integer> typeIds = new HashMap<>();
    }

    /** The value being written: whether its first slice is still to come, and the open slice. */
    private static final class ValueState
    {
        boolean first = true;
        int flagsPos = -1;
        int flags;
    }

    private byte[] buf = new byte[256];
    private int pos;
    private final ArrayDeque<Encaps> encaps = new ArrayDeque<>();
    private final ArrayDeque<ValueState> values = new ArrayDeque<>();

    public byte[] finished()
    {
        return java.util.Arrays.copyOf(buf, pos);
    }

    public int pos()
    {
        return pos;
    }

    private void expand(int n)
    {
        if(pos + n > buf.length)
        {
            buf = java.util.Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
        }
    }

    public void writeBlob(byte[] v)
    {
        expand(v.length);
        System.arraycopy(v, 0, buf, pos, v.length);
        pos += v.length;
    }

    public void writeByte(byte v)
    {
        expand(1);
        buf[pos++] = v;
    }

    public void writeBool(boolean v)
    {
        writeByte(v ? (byte)1 : (byte)0);
    }

    public void writeShort(short v)
    {
        writeByte((byte)v);
        writeByte((byte)(v >> 8));
    }

    public void writeInt(int v)
    {
        expand(4);
        rewriteInt(v, pos);
        pos += 4;
    }

    /** Puts v at an earlier position, e.g. a size known only once what follows is written. */
    public void rewriteInt(int v, int at)
    {
        buf[at] = (byte)v;
        buf[at + 1] = (byte)(v >> 8);
        buf[at + 2] = (byte)(v >> 16);
        buf[at + 3] = (byte)(v >> 24);
    }

    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeSize(int v)
    {
        if(v > 254)
        {
            writeByte((byte)255);
            writeInt(v);
        }
        else
        {
            writeByte((byte)v);
        }
    }

    public void writeString(String v)
    {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        writeSize(b.length);
        writeBlob(b);
    }

    public void writeByteSeq(byte[] v)
    {
        writeSize(v == null ? 0 : v.length);
        if(v != null)
        {
            writeBlob(v);
        }
    }

    public void writeEnum(int v, int maxValue)
    {
        writeSize(v);
    }

    /** Reserves the 4-byte size of an FSize tagged value; endSize fills it in. */
    public int startSize()
    {
        int at = pos;
        writeInt(0);
        return at;
    }

    public void endSize(int at)
    {
        rewriteInt(pos - at - 4, at);
    }

    public void startEncapsulation()
    {
        startEncapsulation(Util.Encoding_1_1, null);
    }

    public void startEncapsulation(EncodingVersion encoding, FormatType format)
    {
        Encaps e = new Encaps();
        e.start = pos;
        encaps.push(e);
        writeInt(0);
        EncodingVersion v = encoding != null ? encoding : Util.Encoding_1_1;
        writeByte(v.major);
        writeByte(v.minor);
    }

    public void endEncapsulation()
    {
        Encaps e = encaps.pop();
        rewriteInt(pos - e.start, e.start);
    }

    public void writeEmptyEncapsulation(EncodingVersion encoding)
    {
        startEncapsulation(encoding, null);
        endEncapsulation();
    }

    /** Writes the tag byte of a tagged value; in a class slice, marks the slice as having some. */
    public boolean writeOptional(int tag, OptionalFormat format)
    {
        if(tag < 30)
        {
            writeByte((byte)(tag << 3 | format.value()));
        }
        else
        {
            writeByte((byte)(30 << 3 | format.value()));
            writeSize(tag);
        }
        ValueState v = values.peek();
        if(v != null && v.flagsPos >= 0)
        {
            v.flags |= FLAG_OPTIONAL_MEMBERS;
        }
        return true;
    }

    public void writeInt(int tag, int v)
    {
        if(writeOptional(tag, OptionalFormat.F4))
        {
            writeInt(v);
        }
    }

    /** A null or empty value leaves the tag out. */
    public void writeInt(int tag, OptionalInt v)
    {
        if(v != null && v.isPresent())
        {
            writeInt(tag, v.getAsInt());
        }
    }

    /**
     * Writes a class instance inline the first time the encapsulation meets it (marker 1, then its
     * slices), later by its index (2 and up); null is 0.
     */
    public void writeValue(Value v)
    {
        Encaps e = encaps.peek();
        Integer index = v == null ? Integer.valueOf(0) : e.instances.get(v);
        if(index != null)
        {
            writeSize(index);
            return;
        }
        e.instances.put(v, e.instances.size() + 2);
        writeSize(1);
        values.push(new ValueState());
        v._iceWriteImpl(this);
        values.pop();
    }

    /** Instances are written inline in the encoding 1.1, so nothing is left pending. */
    public void writePendingValues()
    {
    }

    public void startSlice(String typeId, int compactId, boolean last)
    {
        ValueState v = values.peek();
        v.flagsPos = pos;
        writeByte((byte)0);
        v.flags = last ? FLAG_LAST_SLICE : 0;
        // The compact format names the type in the first (most derived) slice only.
        if(v.first)
        {
            v.first = false;
            Map<String, Integer> ids = encaps.peek().typeIds;
            Integer index = ids.get(typeId);
            if(index != null)
            {
                v.flags |= FLAG_TYPE_ID_INDEX;
                writeSize(index);
            }
            else
            {
                v.flags |= FLAG_TYPE_ID_STRING;
                ids.put(typeId, ids.size() + 1);
                writeString(typeId);
            }
        }
    }

    public void endSlice()
    {
        ValueState v = values.peek();
        if((v.flags & FLAG_OPTIONAL_MEMBERS) != 0)
        {
            writeByte((byte)OPTIONAL_END_MARKER);
        }
        buf[v.flagsPos] = (byte)v.flags;
        v.flagsPos = -1;
    }

    /** A null proxy is an empty identity; the others carry their mode, versions and endpoints. */
    public void writeProxy(ObjectPrx v)
    {
        if(v == null)
        {
            Identity.ice_write(this, new Identity());
            return;
        }
        Reference r = ((_ObjectPrxI)v)._getReference();
        Identity.ice_write(this, r.identity);
        writeSize(r.facet.isEmpty() ? 0 : 1);
        if(!r.facet.isEmpty())
        {
            writeString(r.facet);
        }
        writeByte((byte)r.mode);
        writeBool(false);
        writeBlob(new byte[] { 1, 0, r.encoding.major, r.encoding.minor });
        if(r.endpoints.length != 0)
        {
            throw new MarshalException("cannot marshal the endpoints of " + v);
        }
        writeSize(0);
        writeString(r.adapterId);
    }
}
