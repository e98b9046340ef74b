/*
 * Stand-in for the phone's native XML parser (Expat), which Robolectric, the phone here, lacks:
 * android.util.Xml.parse runs on the JDK's SAX parser instead, with namespaces on as on a phone.
 * Robolectric loads it through the shadows line of robolectric.properties.
 */
package host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException, IOException {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException, IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }
}
