package com.torsavio.syncml.sdk.database;

/**
 * One field of an item: a DatabaseFields id and its value. The value is a String, a Boolean, a
 * java.util.Date, a byte[] (photo), a Vector of Strings (categories, groups) or a Vector of
 * DatabaseField for a field made of parts (name, organisation, address).
 */
public interface DatabaseField
{
    public int getId();

    public Object getValue();
}
