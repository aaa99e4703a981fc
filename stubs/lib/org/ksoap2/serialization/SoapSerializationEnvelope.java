// Stand-in for the ksoap2 SOAP client: writes bodyOut as a SOAP 1.1 envelope and reads the reply into bodyIn.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes bodyOut's name, namespace and child values into a SOAP 1.1 envelope string, and parses a
 * reply into bodyIn, throwing SoapFault for a Fault body. The implicitTypes and dotNet flags are
 * never read, though ksoap2 uses them to shape the written envelope. getResponse gives only the
 * first value, whereas ksoap2 returns a list of every value once there are several.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The first value of the reply element, or null when it has none. */
    public Object getResponse() throws SoapFault {
        if (!(bodyIn instanceof SoapObject)) return null;
        SoapObject reply = (SoapObject) bodyIn;
        return reply.getPropertyCount() == 0 ? null : reply.getProperty(0);
    }

    public String write() {
        SoapObject out = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"").append(xsd)
                .append("\" xmlns:c=\"").append(enc).append("\" xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
        sb.append('<').append(out.getName()).append(" xmlns=\"").append(out.getNamespace()).append("\">");
        for (int i = 0; i < out.getPropertyCount(); i++) {
            String n = out.names.get(i);
            sb.append('<').append(n).append('>').append(escape(String.valueOf(out.getProperty(i))))
                    .append("</").append(n).append('>');
        }
        sb.append("</").append(out.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    public void parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(in);
        Element body = (Element) doc.getElementsByTagNameNS(ENV, "Body").item(0);
        if (body == null) throw new SoapFault("no SOAP Body");
        Element reply = firstElement(body);
        if (reply == null) throw new SoapFault("empty SOAP Body");
        if ("Fault".equals(reply.getLocalName())) {
            Node text = reply.getElementsByTagName("faultstring").item(0);
            throw new SoapFault(text == null ? "SOAP Fault" : text.getTextContent());
        }
        bodyIn = read(reply);
    }

    private static Object read(Element e) {
        if (firstElement(e) == null) return new SoapPrimitive(e.getLocalName(), e.getTextContent());
        SoapObject o = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) o.addProperty(n.getLocalName(), read((Element) n));
        }
        return o;
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
