// Stand-in for Ice's Endpoint (own runtime): a transport type and its options, e.g. "tcp -h HOST -p PORT".
package com.obritro.Ice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Endpoint
{
    /** Wire type of tcp endpoints. */
    private static final short TCP = 1;

    public final String type;
    private final Map<String, String> options = new LinkedHashMap<>();
    /** An endpoint of a type this runtime does not know, kept as received. */
    private short wireType;
    private byte[] opaque;

    public Endpoint(String type)
    {
        this.type = type;
    }

    public String option(String key)
    {
        return options.get(key);
    }

    public Endpoint option(String key, String value)
    {
        options.put(key, value);
        return this;
    }

    /** Parses "type -k value …"; a value may be quoted, e.g. a Bluetooth address. */
    public static Endpoint parse(String s)
    {
        List<String> words = words(s);
        Endpoint e = new Endpoint(words.get(0));
        for(int i = 1; i < words.size(); i++)
        {
            boolean valued = i + 1 < words.size() && !words.get(i + 1).startsWith("-");
            e.options.put(words.get(i), valued ? words.get(++i) : "");
        }
        return e;
    }

    static List<String> words(String s)
    {
        List<String> words = new ArrayList<>();
        StringBuilder w = null;
        boolean quoted = false;
        for(char c : s.toCharArray())
        {
            if(c == '"')
            {
                quoted = !quoted;
                w = w == null ? new StringBuilder() : w;
            }
            else if(Character.isWhitespace(c) && !quoted)
            {
                if(w != null)
                {
                    words.add(w.toString());
                }
                w = null;
            }
            else
            {
                w = (w == null ? new StringBuilder() : w).append(c);
            }
        }
        if(w != null)
        {
            words.add(w.toString());
        }
        return words;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder(type);
        for(Map.Entry<String, String> o : options.entrySet())
        {
            b.append(' ').append(o.getKey());
            if(!o.getValue().isEmpty())
            {
                boolean quote = o.getValue().contains(":") || o.getValue().contains(" ");
                b.append(quote ? " \"" : " ").append(o.getValue()).append(quote ? "\"" : "");
            }
        }
        return b.toString();
    }

    void write(OutputStream ostr)
    {
        if(opaque != null)
        {
            ostr.writeShort(wireType);
            ostr.writeBlob(opaque);
            return;
        }
        if(!type.equals("tcp"))
        {
            throw new MarshalException("cannot marshal endpoint " + this);
        }
        ostr.writeShort(TCP);
        ostr.startEncapsulation();
        ostr.writeString(option("-h"));
        ostr.writeInt(Integer.parseInt(option("-p")));
        ostr.writeInt(-1);
        ostr.writeBool(false);
        ostr.endEncapsulation();
    }

    static Endpoint read(InputStream istr)
    {
        short t = istr.readShort();
        int start = istr.pos();
        if(t == TCP)
        {
            istr.startEncapsulation();
            Endpoint e = new Endpoint("tcp").option("-h", istr.readString()).option("-p", String.valueOf(istr.readInt()));
            istr.skip(5);
            istr.endEncapsulation();
            return e;
        }
        int size = istr.readInt();
        istr.pos(start);
        Endpoint e = new Endpoint("opaque");
        e.wireType = t;
        e.opaque = istr.readBlob(size);
        return e;
    }
}
