/*
 * Both checksums go through checksum, which turns a Vector of fields into one byte stream with the
 * recursive writeValue and then takes the CRC-32 of those bytes. calculate sums every field the
 * item has. calculatePhotoField sums only the photo field, which it takes from getPhotoField or
 * else from the field list.
 */
package com.torsavio.syncml.sdk.lss;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFields;
import com.torsavio.syncml.sdk.database.DatabaseItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * CRC-32 checksums over an item's field ids and values, in field order. Values of parts and lists
 * are taken element by element, dates by their time and photos by their bytes, so equal items
 * give equal sums on every run.
 */
public class HashcodeCalc implements ChecksumCalculation
{
    public int calculate(DatabaseItem item) throws DataSnapshotException
    {
        // The whole field list goes in as one Vector, so its tag and field count are hashed before
        // the fields; a null list gives the single tag byte 0.
        return checksum(item.getFields());
    }

    /**
     * The checksum of the photo field alone, 0 when the item has no photo.
     */
    public int calculatePhotoField(DatabaseItem item) throws DataSnapshotException
    {
        DatabaseField photo = item.getPhotoField();
        // The list is scanned only when getPhotoField gives nothing, and the loop stops at the
        // first PICTURE_JPEG field, so a later one is ignored.
        if (photo == null && item.getFields() != null)
        {
            for (int i = 0; i < item.getFields().size() && photo == null; i++)
            {
                DatabaseField field = (DatabaseField) item.getFields().elementAt(i);
                if (field.getId() == DatabaseFields.PICTURE_JPEG)
                {
                    photo = field;
                }
            }
        }
        if (photo == null)
        {
            return 0;
        }
        // The photo is wrapped in a one-element Vector so that it is framed the same way as a full
        // field list.
        Vector fields = new Vector();
        fields.addElement(photo);
        return checksum(fields);
    }

    private int checksum(Vector fields) throws DataSnapshotException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            writeValue(new DataOutputStream(bytes), fields);
        }
        catch (IOException e)
        {
            throw new DataSnapshotException("cannot checksum item", e);
        }
        CRC32 crc = new CRC32();
        crc.update(bytes.toByteArray());
        // getValue lies between 0 and 2^32-1, and the cast keeps the low 32 bits, so sums above
        // Integer.MAX_VALUE come out negative.
        return (int) crc.getValue();
    }

    /**
     * Every value starts with a tag byte from 0 to 5, and lists and byte arrays give their length
     * first, so ["ab"] and ["a","b"] give different bytes; ["ab"] writes 02, 00000001, 05, 61 62,
     * 00.
     */
    private void writeValue(DataOutputStream out, Object value) throws IOException
    {
        if (value == null)
        {
            out.writeByte(0);
        }
        else if (value instanceof DatabaseField)
        {
            out.writeByte(1);
            out.writeInt(((DatabaseField) value).getId());
            writeValue(out, ((DatabaseField) value).getValue());
        }
        else if (value instanceof Vector)
        {
            Vector v = (Vector) value;
            out.writeByte(2);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++)
            {
                writeValue(out, v.elementAt(i));
            }
        }
        else if (value instanceof byte[])
        {
            out.writeByte(3);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        }
        else if (value instanceof Date)
        {
            out.writeByte(4);
            out.writeLong(((Date) value).getTime());
        }
        else
        {
            out.writeByte(5);
            // Any other object is hashed as the UTF-8 bytes of its toString, ended by a zero byte;
            // Integer 7 gives 05 37 00.
            out.write(value.toString().getBytes("UTF-8"));
            out.writeByte(0);
        }
    }
}
