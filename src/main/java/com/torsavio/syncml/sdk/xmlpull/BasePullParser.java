package com.torsavio.syncml.sdk.xmlpull;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML parser of the codecs: KXmlParser that also takes torsavio.xml.feature.process.relaxed
 * (KXmlParser's relaxed mode, which accepts not well-formed input such as undeclared entities)
 * and the ElementsMap property, which XML parsing does not need.
 */
public class BasePullParser extends KXmlParser
{
    private static final String RELAXED = "torsavio.xml.feature.process.relaxed";
    private static final String KXML_RELAXED = "http://xmlpull.org/v1/doc/features.html#relaxed";

    private Object elements;

    public void setFeature(String name, boolean state) throws XmlPullParserException
    {
        super.setFeature(RELAXED.equals(name) ? KXML_RELAXED : name, state);
    }

    public boolean getFeature(String name)
    {
        return super.getFeature(RELAXED.equals(name) ? KXML_RELAXED : name);
    }

    public void setProperty(String name, Object value) throws XmlPullParserException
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
}
