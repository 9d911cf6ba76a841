/*
 * Guidance phase enum whose wire values are spaced by ten: 10, 20, 30, 40 and 50 map in order to
 * LifesignPhase through TurningPhase. The numbers are not contiguous, so the writers and ice_read
 * pass 50, the largest value, as the bound. validate rejects any number that valueOf does not
 * list. The tagged overloads encode an optional phase in the Size format and leave it out when
 * absent.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.MarshalException;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.Optional;

@SuppressWarnings("unused")
public enum GuidingStep
{

    LifesignPhase(10),
    DirectionPhase(20),
    ComingRoadPhase(30),
    ApproximationPhase(40),
    TurningPhase(50);
    public int value()
    {
        return _value;
    }

    public static GuidingStep valueOf(int v)
    {
        // Only the five listed multiples of ten match; e.g. 30 gives ComingRoadPhase, while 35 or
        // 0 gives null.
        switch(v)
        {
            case 10:
            {
                return GuidingStep.LifesignPhase;
            }
            case 20:
            {
                return GuidingStep.DirectionPhase;
            }
            case 30:
            {
                return GuidingStep.ComingRoadPhase;
            }
            case 40:
            {
                return GuidingStep.ApproximationPhase;
            }
            case 50:
            {
                return GuidingStep.TurningPhase;
            }
        }
        return null;
    }

    private GuidingStep(int v)
    {
        _value = v;
    }

    public void ice_write(OutputStream ostr)
    {
        // 50 is the largest enumerator value, not the number of constants, and the writers and
        // ice_read must use the same bound.
        ostr.writeEnum(_value, 50);
    }

    public static void ice_write(OutputStream ostr, GuidingStep v)
    {
        ostr.writeEnum(v.value(), 50);
    }

    public static GuidingStep ice_read(InputStream istr)
    {
        return validate(istr.readEnum(50));
    }

    public static void ice_write(OutputStream ostr, int tag, Optional<GuidingStep> v)
    {
        // A null or empty Optional leaves the tag out of the stream entirely.
        if(v != null && v.isPresent())
        {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, GuidingStep v)
    {
        if(ostr.writeOptional(tag, OptionalFormat.Size))
        {
            ice_write(ostr, v);
        }
    }

    public static Optional<GuidingStep> ice_read(InputStream istr, int tag)
    {
        if(istr.readOptional(tag, OptionalFormat.Size))
        {
            return Optional.of(GuidingStep.ice_read(istr));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static GuidingStep validate(int v)
    {
        GuidingStep e = valueOf(v);
        // For example, a peer sending 15 lands here, and decoding stops with MarshalException
        // instead of producing a null phase.
        if(e == null)
        {
            throw new MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
