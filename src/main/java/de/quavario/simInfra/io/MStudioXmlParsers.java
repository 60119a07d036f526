package de.quavario.simInfra.io;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Creates the SAX parsers used by all readers.
 *
 * <p>The parsers are non-validating and never reach out to external resources: the DTD named in
 * the DOCTYPE is not loaded (the readers apply the DTD defaults themselves) and external general
 * and parameter entities are not resolved. DOCTYPE declarations stay allowed, since every scenario
 * file has one.</p>
 */
public final class MStudioXmlParsers {

    private MStudioXmlParsers() {
    }

    /**
     * @return a new non-namespace-aware parser (handlers switch on the qualified name).
     *
     * @throws ParserConfigurationException if the parser cannot be configured.
     * @throws SAXException                 if a feature is not supported.
     */
    public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
        return newSaxParser(false);
    }

    /**
     * @param namespaceAware <code>true</code> for the XSD-based formats whose handlers read the
     *                       local name.
     *
     * @return a new parser.
     *
     * @throws ParserConfigurationException if the parser cannot be configured.
     * @throws SAXException                 if a feature is not supported.
     */
    public static SAXParser newSaxParser(boolean namespaceAware) throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newSAXParser();
    }
}
