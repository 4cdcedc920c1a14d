package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.util.Hashtable;

import org.kxml2.io.KXmlSerializer;

/**
 * The XML serializer of the codecs: KXmlSerializer that also takes the torsavio.xml.feature.*
 * features and the ElementsMap property. With torsavio.xml.feature.no.prologue set,
 * startDocument writes no XML declaration. torsavio.xml.feature.process.relaxed is kept and
 * changes nothing in the output.
 */
public class BaseXmlSerializer extends KXmlSerializer
{
    private static final String FEATURE_PREFIX = "torsavio.xml.feature.";
    private static final String NO_PROLOGUE = "torsavio.xml.feature.no.prologue";

    private final Hashtable features = new Hashtable();
    private Object elements;

    public void setFeature(String name, boolean state)
    {
        if (name.startsWith(FEATURE_PREFIX))
        {
            features.put(name, Boolean.valueOf(state));
        }
        else
        {
            super.setFeature(name, state);
        }
    }

    public boolean getFeature(String name)
    {
        if (name.startsWith(FEATURE_PREFIX))
        {
            return Boolean.TRUE.equals(features.get(name));
        }
        return super.getFeature(name);
    }

    public void setProperty(String name, Object value)
    {
        if (ElementsMap.MAP_PROPERTY.equals(name))
        {
            elements = value;
        }
        else
        {
            super.setProperty(name, value);
        }
    }

    public Object getProperty(String name)
    {
        return ElementsMap.MAP_PROPERTY.equals(name) ? elements : super.getProperty(name);
    }

    public void startDocument(String encoding, Boolean standalone) throws IOException
    {
        if (!getFeature(NO_PROLOGUE))
        {
            super.startDocument(encoding, standalone);
        }
    }
}
