// Stand-in for Ice's InputStream (own runtime): reads the Ice encoding 1.1, class values in the compact format.
package com.zeroc.Ice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import static com.zeroc.Ice.OutputStream.*;

public class InputStream
{
    private static final int FLAG_INDIRECTION_TABLE = 8, FLAG_SLICE_SIZE = 16;

    /** Classes by Slice type id, and the Java package of each Slice module, learned from readValue's classes. */
    private static final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    private static final Map<String, String> packages = new ConcurrentHashMap<>();

    private static final class Encaps
    {
        int end;
        List<Value> instances = new ArrayList<>();
        List<String> typeIds = new ArrayList<>();
    }

    /** The value being read: its first slice header (read before the class is known) and the open slice. */
    private static final class ValueState
    {
        boolean headerRead;
        boolean inSlice;
        int flags;
        String typeId;
    }

    private final Communicator communicator;
    private final byte[] buf;
    private int pos;
    private final ArrayDeque<Encaps> encaps = new ArrayDeque<>();
    private final ArrayDeque<ValueState> values = new ArrayDeque<>();

    public InputStream(Communicator communicator, byte[] buf)
    {
        this.communicator = communicator;
        this.buf = buf;
    }

    public int pos()
    {
        return pos;
    }

    public void pos(int p)
    {
        pos = p;
    }

    private int take(int n)
    {
        if(pos + n > buf.length)
        {
            throw new MarshalException("end of buffer at " + pos);
        }
        pos += n;
        return pos - n;
    }

    public byte readByte()
    {
        return buf[take(1)];
    }

    public boolean readBool()
    {
        return readByte() != 0;
    }

    public short readShort()
    {
        int p = take(2);
        return (short)((buf[p] & 0xff) | buf[p + 1] << 8);
    }

    public int readInt()
    {
        int p = take(4);
        return (buf[p] & 0xff) | (buf[p + 1] & 0xff) << 8 | (buf[p + 2] & 0xff) << 16 | buf[p + 3] << 24;
    }

    public float readFloat()
    {
        return Float.intBitsToFloat(readInt());
    }

    public int readSize()
    {
        int b = readByte() & 0xff;
        // A 255 marker followed by a negative int comes back as a negative size here, while Ice's
        // readSize throws for it.
        return b == 255 ? readInt() : b;
    }

    /** A size checked against what is left, each element taking at least minSize bytes. */
    public int readAndCheckSeqSize(int minSize)
    {
        int n = readSize();
        if((long)n * minSize > buf.length - pos)
        {
            throw new MarshalException("sequence size " + n + " exceeds the data");
        }
        return n;
    }

    public String readString()
    {
        int n = readSize();
        return new String(buf, take(n), n, StandardCharsets.UTF_8);
    }

    public byte[] readBlob(int n)
    {
        return java.util.Arrays.copyOfRange(buf, take(n), pos);
    }

    public byte[] readByteSeq()
    {
        return readBlob(readSize());
    }

    public int readEnum(int maxValue)
    {
        // maxValue is ignored and a size is always read, the 1.1 form, whereas Ice uses maxValue
        // to choose the width under encoding 1.0.
        return readSize();
    }

    public void skip(int n)
    {
        take(n);
    }

    public void skipSize()
    {
        readSize();
    }

    public EncodingVersion startEncapsulation()
    {
        Encaps e = new Encaps();
        e.end = pos + readInt();
        encaps.push(e);
        // Neither the encoding version nor the size is checked here, while Ice throws for an
        // unsupported encoding or a size that runs past the buffer.
        return new EncodingVersion(readByte(), readByte());
    }

    /** Skips the tagged values this side does not know, then checks that the encapsulation is used up. */
    public void endEncapsulation()
    {
        int end = encaps.peek().end;
        while(pos < end)
        {
            skipTagged(readByte() & 0xff);
        }
        if(pos != encaps.pop().end)
        {
            throw new MarshalException("encapsulation size mismatch");
        }
    }

    public EncodingVersion skipEmptyEncapsulation()
    {
        EncodingVersion v = startEncapsulation();
        pos = encaps.pop().end;
        return v;
    }

    public boolean readOptional(int tag, OptionalFormat format)
    {
        ValueState v = values.peek();
        boolean inSlice = v != null && v.inSlice;
        if(inSlice && (v.flags & FLAG_OPTIONAL_MEMBERS) == 0)
        {
            return false;
        }
        while(true)
        {
            int start = pos;
            if(inSlice ? (buf[pos] & 0xff) == OPTIONAL_END_MARKER : pos >= encaps.peek().end)
            {
                return false;
            }
            int b = readByte() & 0xff;
            int t = b >> 3;
            if(t == 30)
            {
                t = readSize();
            }
            if(t > tag)
            {
                pos = start;
                return false;
            }
            if(t < tag)
            {
                skipOptional(b & 7);
                continue;
            }
            if((b & 7) != format.value())
            {
                throw new MarshalException("tag " + tag + " has format " + (b & 7));
            }
            return true;
        }
    }

    private void skipTagged(int b)
    {
        if(b >> 3 == 30)
        {
            skipSize();
        }
        skipOptional(b & 7);
    }

    private void skipOptional(int format)
    {
        switch(OptionalFormat.values()[format])
        {
            case F1: skip(1); break;
            case F2: skip(2); break;
            case F4: skip(4); break;
            case F8: skip(8); break;
            case Size: skipSize(); break;
            case VSize: skip(readSize()); break;
            case FSize: skip(readInt()); break;
            case Class: readValue(null, Value.class); break;
        }
    }

    public OptionalInt readInt(int tag)
    {
        return readOptional(tag, OptionalFormat.F4) ? OptionalInt.of(readInt()) : OptionalInt.empty();
    }

    /**
     * Reads a class instance: 0 is null, 1 an instance written inline here, 2 and up one read
     * before in this encapsulation. The callback gets it at once: nothing is left pending in 1.1.
     */
    public <T extends Value> void readValue(Consumer<T> cb, Class<T> cls)
    {
        learn(cls);
        Encaps e = encaps.peek();
        int index = readSize();
        Value v = null;
        if(index > 1)
        {
            v = e.instances.get(index - 2);
        }
        else if(index == 1)
        {
            ValueState s = new ValueState();
            values.push(s);
            v = newInstance(s, cls);
            e.instances.add(v);
            v._iceReadImpl(this);
            values.pop();
        }
        if(cb != null)
        {
            cb.accept(cls.cast(v));
        }
    }

    /** Reads the first slice header and creates the value it names. */
    private Value newInstance(ValueState s, Class<?> expected)
    {
        readSliceHeader(s);
        s.headerRead = true;
        java.util.function.Supplier<Value> f = communicator == null ? null : communicator.valueFactories.get(s.typeId);
        if(f != null)
        {
            return f.get();
        }
        Class<?> c = classOf(s.typeId);
        if(c == null || !expected.isAssignableFrom(c))
        {
            throw new MarshalException("no class for type id " + s.typeId);
        }
        try
        {
            return (Value)c.getDeclaredConstructor().newInstance();
        }
        catch(ReflectiveOperationException ex)
        {
            throw new MarshalException("cannot create " + c.getName() + ": " + ex);
        }
    }

    private static void learn(Class<?> cls)
    {
        SliceTypeId id = cls.getAnnotation(SliceTypeId.class);
        if(id != null && classes.putIfAbsent(id.value(), cls) == null)
        {
            packages.put(id.value().substring(0, id.value().lastIndexOf("::")), cls.getPackage().getName());
        }
    }

    /** A type id not met yet is looked for in the package that holds its module's other classes. */
    private static Class<?> classOf(String typeId)
    {
        Class<?> c = classes.get(typeId);
        int cut = typeId.lastIndexOf("::");
        String pkg = cut > 0 ? packages.get(typeId.substring(0, cut)) : null;
        if(c == null && pkg != null)
        {
            try
            {
                c = Class.forName(pkg + "." + typeId.substring(cut + 2));
                learn(c);
            }
            catch(ClassNotFoundException ex)
            {
                return null;
            }
        }
        return c;
    }

    private void readSliceHeader(ValueState s)
    {
        s.flags = readByte() & 0xff;
        List<String> ids = encaps.peek().typeIds;
        switch(s.flags & 3)
        {
            case FLAG_TYPE_ID_STRING:
                s.typeId = readString();
                ids.add(s.typeId);
                break;
            case FLAG_TYPE_ID_INDEX:
                s.typeId = ids.get(readSize() - 1);
                break;
            default:
                s.typeId = null;
        }
        // Values in the sliced format and indirection tables are refused here, whereas Ice reads
        // both.
        if((s.flags & (FLAG_SLICE_SIZE | FLAG_INDIRECTION_TABLE)) != 0)
        {
            throw new MarshalException("only the compact format is supported");
        }
    }

    public void readPendingValues()
    {
    }

    public String startSlice()
    {
        ValueState s = values.peek();
        if(!s.headerRead)
        {
            readSliceHeader(s);
        }
        s.headerRead = false;
        s.inSlice = true;
        return s.typeId;
    }

    /** Skips the tagged members this side does not know, up to and including the end marker. */
    public void endSlice()
    {
        ValueState s = values.peek();
        if((s.flags & FLAG_OPTIONAL_MEMBERS) != 0)
        {
            for(int b = readByte() & 0xff; b != OPTIONAL_END_MARKER; b = readByte() & 0xff)
            {
                skipTagged(b);
            }
        }
        s.inSlice = false;
    }

    public ObjectPrx readProxy()
    {
        Identity id = Identity.ice_read(this);
        if(id.name.isEmpty())
        {
            return null;
        }
        Reference r = new Reference(communicator, id);
        r.facet = readSize() == 0 ? "" : readString();
        r.mode = readByte();
        readBool();
        // The secure flag and the protocol version are read and dropped, whereas Ice keeps them in
        // the proxy's reference.
        skip(2);
        r.encoding = new EncodingVersion(readByte(), readByte());
        // Ice reads the endpoint list here, whereas this stub takes only proxies without
        // endpoints, whose adapter id follows.
        if(readSize() != 0)
        {
            throw new MarshalException("proxies with endpoints are not supported");
        }
        r.adapterId = readString();
        return new _ObjectPrxI(r);
    }
}
