// Stand-in for Ice's Identity (own runtime): an object's name and category, written name first.
package com.zeroc.Ice;

public final class Identity implements java.io.Serializable
{
    public String name;
    public String category;

    public Identity()
    {
        this("", "");
    }

    public Identity(String name, String category)
    {
        this.name = name;
        this.category = category;
    }

    @Override
    public boolean equals(java.lang.Object o)
    {
        return o instanceof Identity && ((Identity)o).name.equals(name) && ((Identity)o).category.equals(category);
    }

    @Override
    public int hashCode()
    {
        return HashUtil.hashAdd(name.hashCode(), category);
    }

    /** The stringified form, "category/name" (or "name"), as proxy strings write it. */
    @Override
    public String toString()
    {
        return category.isEmpty() ? name : category + "/" + name;
    }

    public static Identity ice_read(InputStream istr)
    {
        String name = istr.readString();
        return new Identity(name, istr.readString());
    }

    public static void ice_write(OutputStream ostr, Identity v)
    {
        ostr.writeString(v.name);
        ostr.writeString(v.category);
    }

    private static final long serialVersionUID = 1L;
}
