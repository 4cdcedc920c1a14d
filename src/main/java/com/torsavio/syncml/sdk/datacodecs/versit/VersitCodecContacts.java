/*
 * Maps contact fields to vCard 2.1 lines and back through one PROPERTIES table that both
 * directions search. When encoding and when listing supported fields, find looks up a row by field
 * id. When decoding, match picks a row from a parsed line's name and types. Each row's kind
 * decides how Property.encode and Property.decode convert the value. Photos are written apart by
 * writePhoto, and the photo-state marker is handled outside the table. The only instance state is
 * the utcDates flag set by setOption, which matters only for birthdays that do not tell their own
 * zone.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;
import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.utils.VersitDate;
import com.torsavio.syncml.sdk.utils.VersitDateFormat;

import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * vCard 2.1 (text/x-vcard) to and from a Vector of DatabaseFieldImpl keyed by DatabaseFields ids.
 * Names (N), organisation (ORG) and addresses (ADR) are fields whose value is a Vector of their
 * parts; CATEGORIES and X-F1-GROUPS hold a Vector of Strings; the X-F1 flags a Boolean written
 * "1"/"0"; BDAY a date; PHOTO the JPEG bytes. TEL, EMAIL, URL and ADR pick their field by their
 * types; a combination no field has goes to the general field. Properties without a field are
 * skipped.
 * <p>
 * BDAY is a day, read as midnight UTC as the databases keep it, and written in the zone its
 * VersitDate tells; option 2 writes a date that does not tell its zone in UTC. An item whose photo is unchanged
 * (modification 3) is written without PHOTO and with X-F1-PHOTO-STATE:UNCHANGED; reading such a
 * card gives a field with id -111.
 */
public class VersitCodecContacts implements ContentCodec
{
    /**
     * The only option setOption accepts; once set, it stays on for this codec instance.
     */
    public static final int OPTION_UTC_DATES = 2;

    /**
     * Id of the marker field that decodeBinary adds for X-F1-PHOTO-STATE:UNCHANGED. No PROPERTIES
     * row has this id, so encoding skips the marker.
     */
    static final int PHOTO_UNCHANGED_FIELD = -111;
    private static final String PHOTO_STATE = "X-F1-PHOTO-STATE";
    private static final String UNCHANGED = "UNCHANGED";
    /**
     * The itemModification value that makes encodeBinaryFL leave out PHOTO and add the photo-state
     * line.
     */
    private static final int MODIFICATION_PHOTO_UNCHANGED = 3;

    /**
     * Kinds of value a row holds, switched on in Property.encode and Property.decode; TEXT and
     * PHOTO both fall to the default branch of encode, but PHOTO fields are sent to writePhoto
     * before encode is reached.
     */
    private static final int TEXT = 0;
    private static final int PARTS = 1;
    private static final int LIST = 2;
    private static final int FLAG = 3;
    private static final int DAY = 4;
    private static final int PHOTO = 5;

    /**
     * Part field ids in the order their values appear between ';' in N, ORG and ADR, so position i
     * of a split value becomes parts[i].
     */
    private static final int[] NAME_PARTS = { DatabaseFields.LAST_NAME, DatabaseFields.FIRST_NAME,
            DatabaseFields.MIDDLE_NAME, DatabaseFields.TITLE_NAME, DatabaseFields.SUFFIX_NAME };
    private static final int[] ORG_PARTS = { DatabaseFields.COMPANY_NAME, DatabaseFields.COMPANY_DEPARTMENT };
    private static final int[] ADR_PARTS = { DatabaseFields.ADR_PO_BOX, DatabaseFields.ADR_EXTENSION,
            DatabaseFields.ADR_STREET, DatabaseFields.ADR_CITY, DatabaseFields.ADR_STATE,
            DatabaseFields.ADR_ZIP_CODE, DatabaseFields.ADR_COUNTRY };

    /** Types implied when a property gives none, left out when types are compared. */
    private static final String IMPLIED_TYPES = " VOICE INTERNET PREF ";

    /**
     * Row order matters. find returns the first row with an id, and match returns the first row
     * whose reduced types equal the line's. For TEL;WORK;VOICE the line reduces to {WORK}. The
     * FAX_WORK row {WORK,FAX} has the wrong size, while PHONE_WORK reduces to {WORK} and fits, so
     * the line becomes PHONE_WORK.
     */
    private static final Property[] PROPERTIES = {
        new Property(DatabaseFields.NAME, "N", null, PARTS, NAME_PARTS),
        new Property(DatabaseFields.ORG, "ORG", null, PARTS, ORG_PARTS),
        new Property(DatabaseFields.COMPANY_JOBTITLE, "TITLE", null, TEXT, null),
        new Property(DatabaseFields.FAX_WORK, "TEL", "WORK;FAX", TEXT, null),
        new Property(DatabaseFields.PHONE_WORK, "TEL", "WORK;VOICE", TEXT, null),
        new Property(DatabaseFields.FAX_HOME, "TEL", "HOME;FAX", TEXT, null),
        new Property(DatabaseFields.PHONE_HOME, "TEL", "HOME;VOICE", TEXT, null),
        new Property(DatabaseFields.MOBILE_GENERAL, "TEL", "CELL", TEXT, null),
        new Property(DatabaseFields.PAGER, "TEL", "PAGER", TEXT, null),
        new Property(DatabaseFields.PHONE_GENERAL, "TEL", "VOICE", TEXT, null),
        new Property(DatabaseFields.FAX_GENERAL, "TEL", "FAX", TEXT, null),
        new Property(DatabaseFields.MOBILE_HOME, "TEL", "HOME;CELL", TEXT, null),
        new Property(DatabaseFields.MOBILE_WORK, "TEL", "WORK;CELL", TEXT, null),
        new Property(DatabaseFields.EMAIL_GENERAL, "EMAIL", "INTERNET", TEXT, null),
        new Property(DatabaseFields.EMAIL_HOME, "EMAIL", "HOME;INTERNET", TEXT, null),
        new Property(DatabaseFields.EMAIL_WORK, "EMAIL", "WORK;INTERNET", TEXT, null),
        new Property(DatabaseFields.ADR_WORK, "ADR", "WORK", PARTS, ADR_PARTS),
        new Property(DatabaseFields.ADR_HOME, "ADR", "HOME", PARTS, ADR_PARTS),
        new Property(DatabaseFields.ADR_GENERAL, "ADR", null, PARTS, ADR_PARTS),
        new Property(DatabaseFields.URL_WORK, "URL", "WORK", TEXT, null),
        new Property(DatabaseFields.URL_HOME, "URL", "HOME", TEXT, null),
        new Property(DatabaseFields.URL_GENERAL, "URL", null, TEXT, null),
        new Property(DatabaseFields.NOTE, "NOTE", null, TEXT, null),
        new Property(DatabaseFields.BIRTHDAY, "BDAY", null, DAY, null),
        new Property(DatabaseFields.CATEGORIES, "CATEGORIES", null, LIST, null),
        new Property(DatabaseFields.X_F1_GROUPS, "X-F1-GROUPS", null, LIST, null),
        new Property(DatabaseFields.FAVORITE, "X-F1-FAVORITE", null, FLAG, null),
        new Property(DatabaseFields.VOICEMAIL_REDIRECT, "X-F1-VOICEMAIL-REDIRECT", null, FLAG, null),
        new Property(DatabaseFields.X_F1_SOURCE_ACCOUNT, "X-F1-SOURCE-ACCOUNT", null, TEXT, null),
        new Property(DatabaseFields.PICTURE_JPEG, "PHOTO", null, PHOTO, null),
    };

    /**
     * Set only by setOption; Property.encode reads it only for a birthday Date that is not a
     * VersitDate.
     */
    private boolean utcDates;

    public VersitCodecContacts()
    {
    }

    public String getContentType()
    {
        return "text/x-vcard";
    }

    /**
     * Only OPTION_UTC_DATES is known.
     */
    public void setOption(int option)
        throws ContentCodecException
    {
        // Any other value fails rather than being ignored, so a caller asking for an unknown
        // behaviour finds out.
        if (option != OPTION_UTC_DATES)
        {
            throw new ContentCodecException("unknown option " + option);
        }
        utcDates = true;
    }

    public Vector decodeBinary(byte[] buffer)
        throws ContentCodecException
    {
        Vector fields = new Vector();
        Vector lines;
        try
        {
            lines = VersitProperty.parse(buffer);
        }
        catch (IOException e)
        {
            throw new ContentCodecException("cannot read vCard", e);
        }
        for (int i = 0; i < lines.size(); i++)
        {
            VersitProperty line = (VersitProperty) lines.elementAt(i);
            // Checked before match because no row has this name; any value other than UNCHANGED
            // (case and surrounding spaces ignored) adds nothing.
            if (line.name.equals(PHOTO_STATE))
            {
                if (line.value.trim().equalsIgnoreCase(UNCHANGED))
                {
                    fields.addElement(new DatabaseFieldImpl(PHOTO_UNCHANGED_FIELD, UNCHANGED));
                }
                continue;
            }
            // A line whose name has no row, such as FN, gives null and is dropped, as is a line
            // whose decode finds no content.
            Property property = match(line);
            Object value = property == null ? null : property.decode(line);
            if (value != null)
            {
                // Repeated lines of one property give repeated fields; nothing merges them.
                fields.addElement(new DatabaseFieldImpl(property.id, value));
            }
        }
        return fields;
    }

    public byte[] encodeBinary(Vector fields)
        throws ContentCodecException
    {
        // 0 is not the photo-unchanged value, so PHOTO is written whenever the fields hold one.
        return encodeBinaryFL(fields, 0);
    }

    public byte[] encodeBinaryFL(Vector fields, int itemModification)
        throws ContentCodecException
    {
        StringBuffer out = new StringBuffer("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        try
        {
            for (int i = 0; i < fields.size(); i++)
            {
                DatabaseField field = (DatabaseField) fields.elementAt(i);
                Property property = find(field.getId());
                // Fields without a row (the -111 marker among them), null values and, when the
                // photo is unchanged, the photo itself are left out.
                if (property == null || field.getValue() == null
                        || (property.kind == PHOTO && itemModification == MODIFICATION_PHOTO_UNCHANGED))
                {
                    continue;
                }
                if (property.kind == PHOTO)
                {
                    // The photo bypasses VersitProperty.write because it needs its own ENCODING
                    // and TYPE parameters and folded base64 lines.
                    writePhoto(out, (byte[]) field.getValue());
                }
                else
                {
                    VersitProperty.write(out, property.nameAndTypes(), property.encode(field.getValue(), utcDates));
                }
            }
            // The marker is written whenever the modification says unchanged, even if the fields
            // hold no photo.
            if (itemModification == MODIFICATION_PHOTO_UNCHANGED)
            {
                out.append(PHOTO_STATE).append(':').append(UNCHANGED).append("\r\n");
            }
            out.append("END:VCARD\r\n");
            // The catch below turns any IOException raised while writing or converting to UTF-8
            // into a ContentCodecException.
            return out.toString().getBytes("UTF-8");
        }
        catch (IOException e)
        {
            throw new ContentCodecException("cannot write vCard", e);
        }
    }

    /**
     * One SupportedField per vCard property: the TYPE combinations of its fields as params, their
     * occurrence limits as per-type occurrences, and for N, ORG and ADR the parts the database
     * keeps, as their positions in the value joined with ';'.
     */
    public Vector formatSupportedFields(Vector fields)
        throws ContentCodecException
    {
        Vector result = new Vector();
        // Several field ids share one vCard name (all TEL rows, for example). byName finds the
        // entry already made for a name, and result keeps the entries in first-seen order.
        Hashtable byName = new Hashtable();
        for (int i = 0; i < fields.size(); i++)
        {
            DatabaseSupportedField field = (DatabaseSupportedField) fields.elementAt(i);
            Property property = find(field.getFieldId());
            if (property == null)
            {
                continue;
            }
            SupportedField sf = (SupportedField) byName.get(property.name);
            if (sf == null)
            {
                // Size and truncation come from the first field seen for the name. An overall
                // occurrence limit is set only for typeless properties, because typed ones record
                // their limits per type combination below.
                sf = new SupportedField(property.name, field.getMaxSize(), field.mayTruncate(),
                        property.types.length == 0 ? field.getMaxOccurs() : 0);
                byName.put(property.name, sf);
                result.addElement(sf);
            }
            if (property.types.length > 0)
            {
                if (sf.getParams() == null)
                {
                    sf.setParams(new Vector());
                }
                // Each typed field adds its types array as one param. For example, supporting
                // FAX_WORK and MOBILE_GENERAL gives TEL the params {WORK,FAX} and {CELL}.
                sf.getParams().addElement(property.types);
                // Only a positive limit is recorded, since 0 means no limit.
                if (field.getMaxOccurs() > 0)
                {
                    if (sf.getPropsOccurs() == null)
                    {
                        sf.setPropsOccurs(new Vector());
                    }
                    sf.getPropsOccurs().addElement(new SupportedField.FieldOccurrences(property.types,
                            field.getMaxOccurs()));
                }
            }
            // Sub-fields come from the first field seen for a parted property. For ADR, whichever
            // of ADR_WORK, ADR_HOME or ADR_GENERAL comes first decides the parts for all three.
            if (property.parts != null && sf.getSubFields() == null)
            {
                sf.setSubFields(property.partPositions(field.getSubFieldIds()));
            }
        }
        return result;
    }

    private static void writePhoto(StringBuffer out, byte[] photo)
    {
        // The header line ends right after the colon; the base64 text follows on continuation
        // lines.
        out.append("PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n");
        String data = Base64.getEncoder().encodeToString(photo);
        // Each chunk of at most 72 characters goes on its own line, led by a space. A
        // 100-character encoding gives chunks of 72 and 28.
        for (int i = 0; i < data.length(); i += 72)
        {
            out.append(' ').append(data, i, Math.min(data.length(), i + 72)).append("\r\n");
        }
        // An empty line after the last chunk ends the base64 value.
        out.append("\r\n");
    }

    /**
     * Returns the first row with the id, or null for ids no row has, such as the photo-state
     * marker.
     */
    private static Property find(int id)
    {
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            if (PROPERTIES[i].id == id)
            {
                return PROPERTIES[i];
            }
        }
        return null;
    }

    /**
     * The property of the line's name whose types equal the line's, implied types left out;
     * else the one of that name without types.
     */
    private static Property match(VersitProperty line)
    {
        // The line's types are reduced the same way as a row's, dropping implied types and
        // repeats, so TEL;PREF;CELL;CELL compares as {CELL}.
        Vector types = new Vector();
        for (int i = 0; i < line.types.size(); i++)
        {
            String type = (String) line.types.elementAt(i);
            if (IMPLIED_TYPES.indexOf(" " + type + " ") < 0 && !types.contains(type))
            {
                types.addElement(type);
            }
        }
        Property general = null;
        for (int i = 0; i < PROPERTIES.length; i++)
        {
            Property property = PROPERTIES[i];
            if (!property.name.equals(line.name))
            {
                continue;
            }
            Vector own = property.distinctTypes();
            if (own.isEmpty())
            {
                general = property;
            }
            // Equal size plus containsAll makes the comparison ignore order: HOME;CELL and
            // CELL;HOME both match MOBILE_HOME.
            if (own.size() == types.size() && own.containsAll(types))
            {
                return property;
            }
        }
        // With no exact match, the typeless row of the name is used, so URL;OTHER becomes
        // URL_GENERAL. Every name in the table has such a row, so null comes back only when no row
        // has the line's name.
        return general;
    }

    /**
     * How one field id is written: property name, types, kind of value and, for values made of
     * parts, the field ids of the parts in their vCard order.
     */
    private static final class Property
    {
        final int id;
        final String name;
        final String[] types;
        final int kind;
        final int[] parts;

        Property(int id, String name, String types, int kind, int[] parts)
        {
            this.id = id;
            this.name = name;
            // Types are kept as written, implied ones included, so nameAndTypes writes
            // TEL;WORK;VOICE while matching ignores VOICE.
            this.types = types == null ? new String[0] : types.split(";");
            this.kind = kind;
            this.parts = parts;
        }

        String nameAndTypes()
        {
            StringBuffer result = new StringBuffer(name);
            for (int i = 0; i < types.length; i++)
            {
                result.append(';').append(types[i]);
            }
            return result.toString();
        }

        Vector distinctTypes()
        {
            Vector result = new Vector();
            for (int i = 0; i < types.length; i++)
            {
                // Dropping implied types mirrors match, so a row such as PHONE_GENERAL (VOICE) or
                // EMAIL_GENERAL (INTERNET) counts as typeless.
                if (IMPLIED_TYPES.indexOf(" " + types[i] + " ") < 0)
                {
                    result.addElement(types[i]);
                }
            }
            return result;
        }

        /**
         * The 1-based positions in the value of the given part ids, joined with ';'.
         */
        String partPositions(int[] ids)
        {
            StringBuffer result = new StringBuffer();
            // Walks the parts in vCard order, so positions come out ascending whatever order ids
            // has. For ADR with ids {ADR_CITY, ADR_STREET} the result is "3;4"; ids no part has
            // are left out.
            for (int i = 0; i < parts.length; i++)
            {
                for (int j = 0; j < ids.length; j++)
                {
                    if (ids[j] == parts[i])
                    {
                        result.append(result.length() == 0 ? "" : ";").append(i + 1);
                    }
                }
            }
            return result.toString();
        }

        String encode(Object value, boolean utcDates)
        {
            switch (kind)
            {
                case PARTS:
                    StringBuffer result = new StringBuffer();
                    Vector fields = (Vector) value;
                    // Every part position is written, left empty when the value lacks that part,
                    // so the separators keep positions: an address holding only a city gives
                    // ";;;City;;;".
                    for (int i = 0; i < parts.length; i++)
                    {
                        result.append(i == 0 ? "" : ";");
                        for (int j = 0; j < fields.size(); j++)
                        {
                            DatabaseField part = (DatabaseField) fields.elementAt(j);
                            if (part.getId() == parts[i] && part.getValue() != null)
                            {
                                result.append(VersitProperty.escape(part.getValue().toString()));
                                // Only the first part with this id is used.
                                break;
                            }
                        }
                    }
                    return result.toString();
                case LIST:
                    // A single value that is not a Vector is written as one escaped item.
                    if (!(value instanceof Vector))
                    {
                        return VersitProperty.escape(value.toString());
                    }
                    StringBuffer list = new StringBuffer();
                    for (int i = 0; i < ((Vector) value).size(); i++)
                    {
                        list.append(i == 0 ? "" : ";").append(VersitProperty.escape(((Vector) value).elementAt(i).toString()));
                    }
                    return list.toString();
                case FLAG:
                    // Only Boolean.TRUE or the string "1" writes 1; anything else, including the
                    // string "true", writes 0.
                    return Boolean.TRUE.equals(value) || "1".equals(value) ? "1" : "0";
                case DAY:
                    Date date = (Date) value;
                    // A VersitDate's own zone flag wins; a plain Date follows the utcDates option.
                    return VersitDateFormat.dateOnlyToVersit(date,
                            date instanceof VersitDate ? ((VersitDate) date).isUTC() : utcDates);
                default:
                    return VersitProperty.escape(value.toString());
            }
        }

        /**
         * The field value of a line, null when the line carries nothing.
         */
        Object decode(VersitProperty line)
        {
            switch (kind)
            {
                case PARTS:
                    // Parts are matched to ids by position. Values beyond the known parts are
                    // ignored and blank parts make no field, so N:Doe;;; gives only LAST_NAME.
                    Vector values = VersitProperty.split(line.value, ';', true);
                    Vector fields = new Vector();
                    for (int i = 0; i < parts.length && i < values.size(); i++)
                    {
                        String part = ((String) values.elementAt(i)).trim();
                        if (part.length() > 0)
                        {
                            fields.addElement(new DatabaseFieldImpl(parts[i], part));
                        }
                    }
                    // An all-blank value gives null so no empty field is added.
                    return fields.isEmpty() ? null : fields;
                case LIST:
                    Vector items = new Vector();
                    // Values are split on ';' and then on ',', so CATEGORIES:A,B;C gives the items
                    // A, B and C.
                    Vector semicolonSeparated = VersitProperty.split(line.value, ';', false);
                    for (int i = 0; i < semicolonSeparated.size(); i++)
                    {
                        Vector commaSeparated = VersitProperty.split((String) semicolonSeparated.elementAt(i), ',', true);
                        for (int j = 0; j < commaSeparated.size(); j++)
                        {
                            String item = ((String) commaSeparated.elementAt(j)).trim();
                            if (item.length() > 0)
                            {
                                items.addElement(item);
                            }
                        }
                    }
                    return items.isEmpty() ? null : items;
                case FLAG:
                    // Only 1 or true (any case) reads as true. Any other value gives FALSE, never
                    // null, so a flag line always adds a field.
                    return Boolean.valueOf("1".equals(line.value.trim()) || "true".equalsIgnoreCase(line.value.trim()));
                case DAY:
                    // Dashes and colons are removed first, so 1980-05-17 reaches the parser as
                    // 19800517.
                    String date = line.value.trim().replace("-", "").replace(":", "");
                    if (date.length() == 0)
                    {
                        return null;
                    }
                    // An unparsable date drops this field rather than failing the whole card.
                    try
                    {
                        return VersitDateFormat.versitToDate(date, true);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return null;
                    }
                case PHOTO:
                    // A photo not marked as base64 is dropped.
                    if (!line.base64)
                    {
                        return null;
                    }
                    try
                    {
                        // The MIME decoder skips the line breaks and spaces left by folding; bad
                        // base64 drops the photo rather than failing the card.
                        return Base64.getMimeDecoder().decode(line.value.trim());
                    }
                    catch (IllegalArgumentException e)
                    {
                        return null;
                    }
                default:
                    // Text is unescaped but not trimmed; a value is dropped only when it is blank
                    // after trimming.
                    String text = VersitProperty.unescape(line.value);
                    return text.trim().length() == 0 ? null : text;
            }
        }
    }
}
