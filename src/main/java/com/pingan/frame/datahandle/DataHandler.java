package com.pingan.frame.datahandle;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that turn XML responses into maps.
 */
public abstract class DataHandler extends DefaultHandler {

    /**
     * Parses the whole stream with this handler, namespace aware so element and attribute local
     * names are filled in.
     */
    public void parse(InputStream in) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(in, this);
    }
}
