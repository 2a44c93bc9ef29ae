package com.galvedor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helper methods to create, load and save XML DOM documents and to convert them to text.
 * <p>
 * Documents are parsed namespace aware, without loading external DTDs (e.g. the DOCTYPE of SVG
 * files); their document type declaration is kept when they are written. They are written in
 * UTF-8; documents that have no white space text between their elements (e.g. created by code)
 * are indented, the others keep their own formatting.
 */
public class XMLUtilities {

  private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  protected XMLUtilities() {
  }

  /**
   * Creates a new empty document.
   * @return the document
   */
  public static Document createDocument() {
    return newDocumentBuilder().newDocument();
  }

  /**
   * Loads an XML document from a file.
   * @param file the file
   * @return the document
   * @throws IOException if the file cannot be read
   * @throws SAXException if the file is not well-formed XML
   */
  public static Document loadXMLDocument(File file) throws IOException, SAXException {
    try (InputStream in = new FileInputStream(file)) {
      final InputSource source = new InputSource(in);
      source.setSystemId(file.toURI().toString());
      return newDocumentBuilder().parse(source);
    }
  }

  /**
   * Loads an XML document from a URL.
   * @param url the URL
   * @return the document
   * @throws IOException if the URL cannot be read
   * @throws SAXException if the contents are not well-formed XML
   */
  public static Document loadXMLDocument(URL url) throws IOException, SAXException {
    try (InputStream in = url.openStream()) {
      final InputSource source = new InputSource(in);
      source.setSystemId(url.toExternalForm());
      return newDocumentBuilder().parse(source);
    }
  }

  /**
   * Loads an XML document from a stream; the stream is not closed.
   * @param in the input stream
   * @return the document
   * @throws IOException if the stream cannot be read
   * @throws SAXException if the contents are not well-formed XML
   */
  public static Document loadXMLDocument(InputStream in) throws IOException, SAXException {
    return newDocumentBuilder().parse(new InputSource(in));
  }

  /**
   * Parses an XML document from its text.
   * @param xml the XML text (not a file name or URI)
   * @return the document
   * @throws IOException on read error
   * @throws SAXException if the text is not well-formed XML
   */
  public static Document loadXMLDocument(String xml) throws IOException, SAXException {
    return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  /**
   * Saves a document to a file in UTF-8.
   * @param document the document
   * @param file the file, created or overwritten
   * @throws IOException if the file cannot be written
   * @throws TransformerException if the document cannot be serialized
   */
  public static void saveXMLDocument(Document document, File file) throws IOException, TransformerException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      saveXMLDocument(document, out);
    }
  }

  /**
   * Writes a document to a stream in UTF-8; the stream is flushed, not closed.
   * @param document the document
   * @param out the output stream
   * @throws TransformerException if the document cannot be serialized or written
   */
  public static void saveXMLDocument(Document document, OutputStream out) throws TransformerException {
    transform(document, new StreamResult(out), false, isIndentable(document));
    try {
      out.flush();
    } catch (IOException e) {
      throw new TransformerException("Failed writing the XML document", e);
    }
  }

  /**
   * Returns the text of a document, with the XML declaration.
   * @param document the document
   * @return the XML text
   * @throws TransformerException if the document cannot be serialized
   */
  public static String getXMLDocument(Document document) throws TransformerException {
    final StringWriter writer = new StringWriter();
    transform(document, new StreamResult(writer), false, isIndentable(document));
    return writer.toString();
  }

  /**
   * Returns the XML text of an element and its contents, without XML declaration.
   * @param element the element
   * @return the XML text
   * @throws TransformerException if the element cannot be serialized
   */
  public static String getNodeString(Element element) throws TransformerException {
    final StringWriter writer = new StringWriter();
    transform(element, new StreamResult(writer), true, false);
    return writer.toString();
  }

  private static DocumentBuilder newDocumentBuilder() {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(true);
    try {
      factory.setFeature(LOAD_EXTERNAL_DTD, false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new InternalError(Messages.getString("XMLUtilities.jaxp.parser.error", e), e);
    }
  }

  private static void transform(Node node, Result result, boolean omitDeclaration, boolean indent) throws TransformerException {
    final Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
    if (indent) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    }
    // Keep the document type declaration of a loaded document (e.g. of SVG files)
    final DocumentType doctype = (node instanceof Document) ? ((Document) node).getDoctype() : null;
    if (doctype != null && doctype.getSystemId() != null) {
      if (doctype.getPublicId() != null)
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
    }
    transformer.transform(new DOMSource(node), result);
  }

  /**
   * True if the document has no white space text between elements, so that indenting it does not
   * add blank lines to a formatting it already has.
   */
  private static boolean isIndentable(Node node) {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      switch (child.getNodeType()) {
        case Node.TEXT_NODE:
          if (child.getNodeValue().isBlank() && (child.getPreviousSibling() != null || child.getNextSibling() != null))
            return false;
          break;
        case Node.ELEMENT_NODE:
          if (!isIndentable(child))
            return false;
          break;
        default:
          break;
      }
    }
    return true;
  }
}
