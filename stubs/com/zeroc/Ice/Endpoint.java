// Stand-in for Ice's Endpoint (own runtime): a transport type and its options, e.g. "bt -a ADDRESS -u UUID".
package com.zeroc.Ice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Endpoint
{
    public final String type;
    private final Map<String, String> options = new LinkedHashMap<>();

    public Endpoint(String type)
    {
        this.type = type;
    }

    public String option(String key)
    {
        return options.get(key);
    }

    /** Parses "type -k value …"; a value may be quoted, e.g. a Bluetooth address. */
    public static Endpoint parse(String s)
    {
        List<String> words = words(s);
        Endpoint e = new Endpoint(words.get(0));
        for(int i = 1; i < words.size(); i++)
        {
            // An option followed by a word that starts with '-' gets an empty value, and unknown
            // options are kept, whereas Ice's endpoint parsing rejects an unrecognized option with
            // an EndpointParseException.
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
}
