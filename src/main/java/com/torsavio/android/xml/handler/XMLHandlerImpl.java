/*
 * Parses an XML response string with SAX and collects what it finds into one Hashtable, which
 * parseXMLResource returns. The instance acts as its own content handler: startElement records the
 * open element and copies its attributes, characters files text under that element's name, and
 * endElement stores paired attribute values and clears per-element state. The result tables are
 * fields that live across calls; only the service-url counter is reset per parse, so a reused
 * instance keeps entries from earlier responses. getService hands out a new instance each time,
 * giving each caller its own tables.
 */
package com.torsavio.android.xml.handler;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceFactory;
import com.torsavio.sync.service.wsg.XMLHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLHandlerImpl extends DefaultHandler implements XMLHandler, ServiceFactory, BundleActivator {
    /**
     * Name and value of the current attribute element, kept until endElement stores them as one
     * pair.
     */
    private String attName;
    private String attValue;
    /**
     * Trimmed name of the most recently opened element; endElement sets it to null so characters()
     * drops text that follows a closing tag.
     */
    private String localName = null;
    /**
     * Result map: attribute names, element names, numbered PUID keys and the codes below map to
     * strings, while "alias" maps to aliasTable itself.
     */
    private Hashtable hashtable = new Hashtable();
    private String alias = null;
    private boolean userName = false;
    /**
     * Maps each account's alias to the text of its username element.
     */
    Hashtable aliasTable = new Hashtable();

    Hashtable puTable = null;

    // counter for the "PUID" keys of service-url elements
    int i = 1;

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        super.ignorableWhitespace(ch, start, length);
    }

    /**
     * The branch is picked per attribute but depends only on the element name, so an element
     * without attributes only updates localName.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        this.localName = localName.trim();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                if (localName.equals("account")) {
                    // With several attributes on one account element, each overwrites alias, so
                    // the last value wins.
                    alias = attributes.getValue(i);
                    userName = true;
                } else if (localName.equalsIgnoreCase("attribute")) {
                    // account profile properties
                    if (attributes.getLocalName(i).equalsIgnoreCase("value")) {
                        attValue = attributes.getValue(i);
                    }
                    if (attributes.getLocalName(i).equalsIgnoreCase("name")) {
                        attName = attributes.getValue(i);
                    }
                }
                else if (localName.equalsIgnoreCase("attributes")) {
                    // Runs once per attribute, so it needs the attributes element to carry at
                    // least one attribute.
                    hashtable.put("code", "4000");
                    hashtable.put("msg", "Success");
                }
                else if (localName.equalsIgnoreCase("service-urls-get-response")) {
                    puTable = new Hashtable();

                } else {
                    // A later element with an attribute of the same name overwrites the earlier
                    // entry.
                    hashtable.put(attributes.getLocalName(i), attributes.getValue(i));
                }


            }
        }
        super.startElement(uri, localName, qName, attributes);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        this.localName = null;
        if (localName.equals("account")) {
            alias = null;
        }
        if (localName.equals("username")) {
            userName = false;
        }

        // Stores the whole alias map as one nested value.
        if (localName.equals("lookup-mdn-response") && aliasTable != null) {
            hashtable.put("alias", aliasTable);
        }

        // account profile properties
        if (localName.equalsIgnoreCase("attribute")) {
            // Hashtable rejects null, so this needs a name and a value from this element.
            if (attName != null && attValue != null) {
                hashtable.put(attName, attValue);
            }
            attName = null;
            attValue = null;
        }
    }

    /**
     * SAX may split one text node over several calls; each call here replaces the element's entry,
     * or for service-url takes the next PUID number.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        String tempchars = new String(ch, start, length);

        // SAX also reports whitespace between tags here, and it is filed under the last start
        // tag's name until that element closes.
        if (localName == null) {
            return;
        }
        if (userName && localName.equals("username")) {
            // Only reached between an account start tag that had attributes and the closing
            // username tag.
            aliasTable.put(alias, tempchars);
        } else if (localName.equals("service-url")) {
            // Three service-url elements in one response give PUID1, PUID2 and PUID3.
            hashtable.put("PUID" + i, tempchars);
            i++;
        } else
            hashtable.put(localName, tempchars);
        super.characters(ch, start, length);
    }


    public Hashtable parseXMLResource(String rsp) throws Exception {
        // Restarts PUID numbering at 1; hashtable and aliasTable are not cleared.
        i = 1;
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        // The string is turned into bytes with the platform default charset before the parser
        // reads it.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(rsp.getBytes());
        InputSource ixmlp = new InputSource();
        ixmlp.setByteStream(byteArrayInputStream);
        spf = SAXParserFactory.newInstance();
        // Without namespace awareness SAX may pass empty local names, and every element-name check
        // above would miss.
        spf.setNamespaceAware(true);
        try {
            // Get the parser from our parser factory
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            try {
                // If the reader rejects either feature, the catch lets parsing go on with the
                // parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support turning off external entities
            }
            xr.setContentHandler(this);
            if (ixmlp != null)
                xr.parse(ixmlp);
        } catch (ParserConfigurationException e) {
            // Configuration and I/O errors are only printed, so the caller still gets the table,
            // possibly partly filled or empty; SAX errors propagate.
            e.printStackTrace();
        } catch (SAXException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hashtable;
    }

    public Object getService() {
        // A fresh instance per request, so callers do not share result tables.
        return new XMLHandlerImpl();
    }

    public void ungetService(Object service) {
    }

    public void start(BundleContext context) throws Exception {
    }

    public void stop(BundleContext context) throws Exception {
    }
}
