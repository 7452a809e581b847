/*
 * Parses XML text into a dom4j document with DOCTYPE declarations and external entities switched
 * off. If the parser rejects one of these features, the error is only logged and parsing goes
 * ahead without it.
 */
package kd.bos.portal.util;

import java.io.StringReader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * xml文本解析，禁用外部实体
 */
public class DocumentParseUtil {

    private static Log logger = LogFactory.getLog(DocumentParseUtil.class);

    public static Document parseText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // With DOCTYPE disallowed, input carrying a DOCTYPE fails to parse and surfaces as a
            // DocumentException.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.info("DocumentParseUtil setFeature error", e);
        }
        // The text arrives as characters through a StringReader, so this encoding setting does not
        // decode any bytes.
        reader.setEncoding("utf-8");
        return reader.read(new StringReader(text));
    }
}
