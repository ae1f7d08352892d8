package kr.obnetec.xml;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import kr.obnetec.util.EnUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML 전문 데이터 객체 추출을 위한 추상객체
 */
public abstract class XmlDao implements Serializable {
// ------------------------------ FIELDS ------------------------------

  static final long serialVersionUID = -1452651343598406868L;

  private String encoding;
  private String rootName;
  private String version;

// --------------------------- CONSTRUCTORS ---------------------------

  public XmlDao(String rootName) {
    this(null, rootName);
  }

  public XmlDao(String encoding, String rootName) {
    // Only the constructor falls back to the default encoding for a blank value; setEncoding
    // stores whatever it is given.
    this.encoding = (EnUtility.isBlank(encoding) ? XMLUtility.getDefaultEncoding() : encoding);
    this.rootName = rootName;
  }

// --------------------- GETTER / SETTER METHODS ---------------------

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getRootName() {
    return rootName;
  }

  public void setRootName(String rootName) {
    this.rootName = rootName;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

// -------------------------- OTHER METHODS --------------------------

  public void load(InputStream is) throws Exception {
    if(!(is instanceof BufferedInputStream)) is = new BufferedInputStream(is);
    InputSource source = new InputSource(is);
    source.setEncoding(encoding);
    EnDOMParser parser = new EnDOMParser(source, null);
    parser.parse();
    Element root = parser.getDocument().getDocumentElement();
    // A null rootName accepts any root element.
    if(rootName != null && !rootName.equals(root.getNodeName())) {
      throw new InvalidXmlException(Messages.getString("XmlDao.invalid"));
    }
    // DOM getAttribute returns "" when the attribute is absent, so parseDom then gets "" here.
    version = root.getAttribute("version");
    parseDom(root, version);
  }

  public void save(OutputStream os) throws Exception {
    String xml = getXml(encoding);
    if(xml != null) {
      // The bytes use the same encoding that getXml wrote into the header.
      os.write(xml.getBytes(encoding));
    }
  }

  public String getXml() throws Exception {
    return getXml(encoding);
  }

  public String getXml(String encoding) throws Exception {
    EnDOMParser parser = new EnDOMParser();
    parser.newDocument();
    Document document = parser.getDocument();
    Element root = document.createElement(rootName);
    // A blank version is left off the root.
    if(!EnUtility.isBlank(version)) root.setAttribute("version", version);
    makeDom(root);
    document.appendChild(root);
    return XMLUtility.toStringElement(0, document, encoding, true);
  }

  /** XML 로부터 파싱된 DOM객체로 부터 데이터 객체를 파싱하여 구축시킨다.
   * @param version 버전 (없는 경우 null 값이 설정됨)
   * @param root XML 의 루트 엘리먼트 객체
   */
  protected abstract void parseDom(Element root, String version) throws Exception;


  /** 생성된 데이터 객체를 부모 DOM 객체에 생성시킨다.
   * @param root 생성할 루트 엘리먼트 객체
   */
  protected abstract void makeDom(Element root) throws Exception;

// -------------------------- STATIC METHODS --------------------------

  public static String getAttribute(Element element, String name) {
    if(element == null) return null;
    return XMLUtility.toNormalStr(element.getAttribute(name));
  }

  public static void setAttribute(Element element, String name, String value) {
    if(element == null) return;
    if(!EnUtility.isBlank(value)) {
      // The value is escaped once here. The serializer's toXMLStr leaves existing entities alone,
      // so "a<b" is stored as "a&lt;b" and written as a&lt;b, not double-escaped.
      element.setAttribute(name, XMLUtility.toXMLStr(value));
    } else {
      // A blank value removes the attribute instead of writing an empty one.
      element.removeAttribute(name);
    }
  }

  public static String getText(Element element) {
    if(element == null) return null;
    return XMLUtility.toNormalStr(element.getTextContent());
  }

  public static void setText(Element element, String text) {
    if(element == null) return;
    NodeList list = element.getChildNodes();
    for(int i = 0; i < list.getLength(); i++) {
      Node child = list.item(i);
      // Existing TEXT_NODE and CDATA children are removed, so the new section replaces the old text.
      if(child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
        element.removeChild(child);
        i--;
      }
    }
    if(!EnUtility.isBlank(text)) {
      // The text is escaped even inside CDATA. For example, "a<b" is written as
      // <![CDATA[a&lt;b]]>, and getText turns it back into "a<b" through toNormalStr.
      element.appendChild(element.getOwnerDocument().createCDATASection(XMLUtility.toXMLStr(text)));
    }
  }

}
