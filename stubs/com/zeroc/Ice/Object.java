// Stand-in for Ice's Object (own runtime): the servant side; generated skeletons override dispatch.
package com.zeroc.Ice;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface Object
{
    CompletionStage<OutgoingResponse> dispatch(IncomingRequest request) throws UserException;

    default boolean ice_isA(String s, Current current)
    {
        return Arrays.asList(ice_ids(current)).contains(s);
    }

    default void ice_ping(Current current)
    {
    }

    /** The Slice type ids of every interface the servant implements, sorted. */
    default String[] ice_ids(Current current)
    {
        // Ice's default gives only ::Ice::Object and leaves the rest to generated skeletons,
        // whereas here the list is built from the SliceTypeId annotations of every interface that
        // the class and its superclasses implement.
        TreeSet<String> ids = new TreeSet<>();
        ids.add("::Ice::Object");
        for(Class<?> c = getClass(); c != null; c = c.getSuperclass())
        {
            addIds(c, ids);
        }
        return ids.toArray(new String[0]);
    }

    private static void addIds(Class<?> c, TreeSet<String> ids)
    {
        for(Class<?> i : c.getInterfaces())
        {
            SliceTypeId id = i.getAnnotation(SliceTypeId.class);
            if(id != null)
            {
                ids.add(id.value());
            }
            addIds(i, ids);
        }
    }

    /** The type id of the most derived interface: the first the servant's class names. */
    default String ice_id(Current current)
    {
        // Ice's default returns ::Ice::Object unless a generated skeleton overrides it, whereas
        // here the first annotated interface found wins.
        for(Class<?> c = getClass(); c != null; c = c.getSuperclass())
        {
            for(Class<?> i : c.getInterfaces())
            {
                if(i.getAnnotation(SliceTypeId.class) != null)
                {
                    return i.getAnnotation(SliceTypeId.class).value();
                }
            }
        }
        return "::Ice::Object";
    }

    static CompletionStage<OutgoingResponse> _iceD_ice_id(Object obj, IncomingRequest request)
    {
        request.inputStream.skipEmptyEncapsulation();
        String r = obj.ice_id(request.current);
        return CompletableFuture.completedFuture(request.current.createOutgoingResponse(r, OutputStream::writeString, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_ice_ids(Object obj, IncomingRequest request)
    {
        request.inputStream.skipEmptyEncapsulation();
        String[] r = obj.ice_ids(request.current);
        return CompletableFuture.completedFuture(request.current.createOutgoingResponse(r, (ostr, ids) ->
        {
            ostr.writeSize(ids.length);
            for(String id : ids)
            {
                ostr.writeString(id);
            }
        }, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_ice_isA(Object obj, IncomingRequest request)
    {
        InputStream istr = request.inputStream;
        istr.startEncapsulation();
        String id = istr.readString();
        istr.endEncapsulation();
        boolean r = obj.ice_isA(id, request.current);
        return CompletableFuture.completedFuture(request.current.createOutgoingResponse(r, OutputStream::writeBool, null));
    }

    static CompletionStage<OutgoingResponse> _iceD_ice_ping(Object obj, IncomingRequest request)
    {
        request.inputStream.skipEmptyEncapsulation();
        obj.ice_ping(request.current);
        return CompletableFuture.completedFuture(request.current.createEmptyOutgoingResponse());
    }
}
