/*
 * Enum of 27 language-and-region constants numbered 0 through 26 in declaration order and
 * exchanged over Ice as an integer. valueOf maps each number back through an explicit switch.
 * During ice_read, validate turns any number outside that list into MarshalException. The writers
 * and the reader all pass 26, the highest value, as the enum bound, and the tagged overloads
 * handle optional members in the Size format.
 */
package dev.ellenor.app.bmw.ice;

import com.zeroc.Ice.InputStream;
import com.zeroc.Ice.MarshalException;
import com.zeroc.Ice.OptionalFormat;
import com.zeroc.Ice.OutputStream;

import java.util.Optional;

@SuppressWarnings("unused")
public enum Language
{
    /**
     * The numbers in parentheses are the wire values, so they must stay in step with valueOf's
     * switch; e.g. en_US is sent as 2.
     */
    de_DE(0),
    en_UK(1),
    en_US(2),
    zh_CN(3),
    fr_FR(4),
    sp_SP(5),
    it_IT(6),
    bp_BP(7),
    ja_JA(8),
    ru_RU(9),
    nl_NL(10),
    uk_UA(11),
    sv_SE(12),
    th_TH(13),
    ko_KR(14),
    pl_PL(15),
    el_GR(16),
    tr_TR(17),
    pt_PT(18),
    fi_FI(19),
    bg_BG(20),
    ro_RO(21),
    sk_SK(22),
    sl_SI(23),
    cs_CZ(24),
    hu_HU(25),
    id_ID(26);
    public int value()
    {
        return _value;
    }

    /**
     * Looks each number up in a switch; numbers outside 0 to 26, such as -1 or 27, return null.
     */
    public static Language valueOf(int v)
    {
        switch(v)
        {
            case 0:
            {
                return Language.de_DE;
            }
            case 1:
            {
                return Language.en_UK;
            }
            case 2:
            {
                return Language.en_US;
            }
            case 3:
            {
                return Language.zh_CN;
            }
            case 4:
            {
                return Language.fr_FR;
            }
            case 5:
            {
                return Language.sp_SP;
            }
            case 6:
            {
                return Language.it_IT;
            }
            case 7:
            {
                return Language.bp_BP;
            }
            case 8:
            {
                return Language.ja_JA;
            }
            case 9:
            {
                return Language.ru_RU;
            }
            case 10:
            {
                return Language.nl_NL;
            }
            case 11:
            {
                return Language.uk_UA;
            }
            case 12:
            {
                return Language.sv_SE;
            }
            case 13:
            {
                return Language.th_TH;
            }
            case 14:
            {
                return Language.ko_KR;
            }
            case 15:
            {
                return Language.pl_PL;
            }
            case 16:
            {
                return Language.el_GR;
            }
            case 17:
            {
                return Language.tr_TR;
            }
            case 18:
            {
                return Language.pt_PT;
            }
            case 19:
            {
                return Language.fi_FI;
            }
            case 20:
            {
                return Language.bg_BG;
            }
            case 21:
            {
                return Language.ro_RO;
            }
            case 22:
            {
                return Language.sk_SK;
            }
            case 23:
            {
                return Language.sl_SI;
            }
            case 24:
            {
                return Language.cs_CZ;
            }
            case 25:
            {
                return Language.hu_HU;
            }
            case 26:
            {
                return Language.id_ID;
            }
        }
        return null;
    }

    private Language(int v)
    {
        _value = v;
    }

    public void ice_write(OutputStream ostr)
    {
        // 26 is the highest enumerator value; adding a constant means raising this bound here, in
        // the static writer and in ice_read together.
        ostr.writeEnum(_value, 26);
    }

    public static void ice_write(OutputStream ostr, Language v)
    {
        // Throws NullPointerException for a null v, because it reads v.value().
        ostr.writeEnum(v.value(), 26);
    }

    public static Language ice_read(InputStream istr)
    {
        // Decodes with the same bound of 26, then validate maps the number to a constant or
        // rejects it.
        return validate(istr.readEnum(26));
    }

    public static void ice_write(OutputStream ostr, int tag, Optional<Language> v)
    {
        if(v != null && v.isPresent())
        {
            ice_write(ostr, tag, v.get());
        }
    }

    public static void ice_write(OutputStream ostr, int tag, Language v)
    {
        // The value is written only if writeOptional accepts the tag; otherwise nothing is sent
        // for it.
        if(ostr.writeOptional(tag, OptionalFormat.Size))
        {
            ice_write(ostr, v);
        }
    }

    public static Optional<Language> ice_read(InputStream istr, int tag)
    {
        if(istr.readOptional(tag, OptionalFormat.Size))
        {
            // A present tag is followed by the plain enum encoding, so the normal reader and its
            // validation apply.
            return Optional.of(Language.ice_read(istr));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static Language validate(int v)
    {
        Language e = valueOf(v);
        if(e == null)
        {
            // The message carries the offending number, e.g. "enumerator value 30 is out of
            // range".
            throw new MarshalException("enumerator value " + v + " is out of range");
        }
        return e;
    }

    private final int _value;
}
