/*
 * Builds an in-memory DOM document under one root element named "data". Helpers create, find and
 * attach elements, text and attributes, and the tree can be turned into a string as plain XML or
 * through an XSLT stylesheet file. Every method works on the document field set by the
 * constructor, and addChildElement and getOrCreateElement attach new nodes to root. Text content
 * and attribute values pass through encodeText before they reach the DOM. Failures while creating
 * the document or transforming it are printed rather than thrown, and the transforms then return
 * an empty string.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlDocument {

    public Document document;

    public Element root;

    public XmlDocument(){
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
            document = dbuilder.newDocument();
            root = document.createElement("data");
            document.appendChild(root);
        }
        catch(Exception e){
            e.printStackTrace(System.out);
        }
    }

    /**
     * Returns null for a null or empty name. The element is created detached, so it still has to
     * be attached, for example with appendNode.
     */
    public Element createElement(String cname){
        Element element = null;
        if( cname != null && !cname.isEmpty()){
            element = document.createElement(cname);
        }
        return element;
    }

    /**
     * Text is added only when content is non-null. An empty string still adds an empty text node.
     */
    public Element createElementWithText(String cname, String content){
        Element element = null;
        if( cname != null && !cname.isEmpty()){
            element = document.createElement(cname);
            if( content != null ){
                Text content_node = document.createTextNode(encodeText(content));
                element.appendChild(content_node);
            }
        }
        return element;
    }

    /**
     * Searches the whole document in document order, not only the children of root, and returns
     * the first match. Only when there is none is a new element appended to root. Calling this
     * twice with "item" creates one element and returns it both times.
     */
    public Node getOrCreateElement(String cname){
        Node node = null;
        NodeList nl = document.getElementsByTagName(cname);
        if( nl != null && nl.getLength() > 0){
            node = nl.item(0);
        }
        if( node == null ){
          node = addChildElement(cname);
        }
        return node;
    }

    public Node addChildElement(String cname){
        return appendElement(cname,null,root);
    }

    /**
     * Unlike createElement, there is no name check here. The name goes straight to the DOM, which
     * rejects invalid XML names with a DOMException. The parent must be non-null.
     */
    public Node appendElement(String cname, String content, Node parent){
        Node node = document.createElement(cname);
        if( content != null ){
                Text content_node = document.createTextNode(encodeText(content));
                node.appendChild(content_node);
        }
        parent.appendChild(node);
        return node;
    }

    /**
     * Does nothing when either node is null, so the result of createElement can be passed in
     * without a check.
     */
    public void appendNode(Node parent, Node child){
        if( child != null && parent != null ){
            parent.appendChild(child);
        }
    }

    /**
     * Setting a new Attr node replaces any attribute of the same name already on node.
     */
    public void setAttribute( Element node, String name, String value){
        Attr id_attr = document.createAttribute(name);
        id_attr.setValue(encodeText(value));
        node.setAttributeNode(id_attr);
    }


    /**
     * The stylesheet argument is a file path, and the stylesheet is compiled again on every call.
     * A configuration or transformation failure leaves the result as an empty string.
     */
    public String transformWithStylesheet(String stylesheet) {
        String result = "";
        DocumentBuilderFactory tfactory = DocumentBuilderFactory.newInstance();
        try
        {
            File stylesheetFile = new File(stylesheet);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer(new StreamSource(stylesheetFile));
            DOMSource source = new DOMSource(document);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            StreamResult sr = new StreamResult(os);
            transformer.transform(source,sr);
            // Decodes as UTF-8, the transformer's default output encoding.
            result = new String(os.toByteArray(), StandardCharsets.UTF_8);
        }
        catch(TransformerConfigurationException e){
            System.out.println("\n** Transformer Factory error");
            System.out.println("   " + e.getMessage() );
            e.printStackTrace();
        }
        catch(TransformerException e ){
            System.out.println("\n** Transformation error");
            System.out.println("   " + e.getMessage() );
            e.printStackTrace();
        }

        return(result);
    }



    /**
     * An identity transformer copies the tree unchanged into the byte stream. Any failure is
     * printed and an empty string is returned.
     */
    public String toXmlString(){
        String content = "";
        try {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            DOMSource src = new DOMSource(document);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            StreamResult sr = new StreamResult(os);
            trans.transform(src,sr);
            // Decoding as UTF-8 matches the transformer's default output encoding.
            content = new String(os.toByteArray(), StandardCharsets.UTF_8);
        }
        catch(Exception e){
            e.printStackTrace(System.out);
        }

        return content;
    }

    // Returns the text unchanged; escaping is left to the DOM serializer.
    public String encodeText(String raw) {
        return raw;
    }



}
