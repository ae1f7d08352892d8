package kr.obnetec.xml;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.obnetec.common.ValueMap;
import kr.obnetec.util.EnUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XML 직렬화 유틸리티 클래스
 * 
 * DOM 을 문자열로 생성
 * DOM 을 Map으로 생성
 * Map 을 DOM 으로 생성
 * 
 */
public class XMLUtility {
// ------------------------------ FIELDS ------------------------------

  public static final String INTERNAL_PREFIX = "__";
  public static final String INDENT_STRING = "    ";
// -------------------------- STATIC METHODS --------------------------

  /** DOM 객체를 XML 문자열로 만든다.
   * @param indent 들여쓰기 수 (-1 일 경우는 원 그대로... 즉 한 줄로 만든다.)
   * @param node 문자열로 변환할 DOM 객체
   * @return XML 문자열
   */
  public static String toStringElement(int indent, Node node, String version, String encoding, boolean selfClosing) {
    // 들여쓰기 문자열 구함
    StringBuffer buffer = new StringBuffer();
    // indentStr stays null when indent is negative. The closing tag below relies on that to skip
    // indenting in one-line mode.
    String indentStr = null;
    if(indent >= 0) {
      StringBuffer indentBuffer = new StringBuffer();
      for(int i = 0; i < indent; i++) {
        indentBuffer.append(INDENT_STRING);
      }
      indentStr = indentBuffer.toString();
      buffer.append(indentStr);
    }

    int type = node.getNodeType();
    switch (type) {
      // Document
      case Node.DOCUMENT_NODE: {
        Document document = (Document)node;
        buffer.append(new StringBuilder("<?xml version=\"").append(version).append("\" encoding=\"").
              append(encoding).append("\"").append(document.getXmlStandalone() ? " standalone=\"yes\"":"").
              append("?>").toString());
        if(indent >= 0) {
          buffer.append("\n");
        }
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
          // Children of the document keep the same indent as the header, so the root element
          // starts at the document's level rather than one deeper.
          buffer.append(toStringElement(indent, nodeList.item(i), version, encoding, selfClosing));
        }
        break;
      }

      // Element 엘리먼트
      case Node.ELEMENT_NODE: {
        buffer.append("<").append(node.getNodeName());
        NamedNodeMap list = node.getAttributes();
        int column = 0;

        // 속성 문자열 길이가 80자를 넘는 경우 개행한다.
        for(int i = 0; i < list.getLength(); i++) {
          if(indent >= 0) {
            // Wrapping is checked before each attribute, so a line breaks only after its
            // attributes already pass 80 characters. The tag name is not counted. A continuation
            // line gets 8 spaces plus the element's own indent.
            if(column > 80) {
              buffer.append("\n        ").append(indentStr);
              column = 0;
            }
          }
          Attr attr = (Attr)list.item(i);
          String name = attr.getNodeName();
          // Attributes whose names start with INTERNAL_PREFIX ("__") are never written out, in
          // either serializer.
          if(!name.startsWith(INTERNAL_PREFIX)) {
            int blength = buffer.length();
            buffer.append(" ").append(name).append("=");
            buffer.append("\"").append(toXMLStr(attr.getNodeValue())).append("\"");
            int alength = buffer.length();
            column += (alength - blength);
          }
        }
        NodeList childList = node.getChildNodes();

        // Child 가 없는 경우....
        if(childList.getLength() == 0) {
          if(selfClosing) buffer.append("/>");
          else buffer.append("></").append(node.getNodeName()).append(">");
        } else {
          // When every child is text or CDATA, the children are written inline with indent -1.
          // Indenting or adding newlines here would change the element's text value.
          boolean allText = true;
          for(int i = 0; i < childList.getLength(); i++) {
            Node child = childList.item(i);
            if(child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE) {
              allText = false;
              break;
            }
          }
          if(!allText) {
            buffer.append(">");
            if(indent >= 0) {
              buffer.append("\n");
            }

            for (int i = 0; i < childList.getLength(); i++) {
              buffer.append(toStringElement((indent < 0 ? -1 : (indent + 1)), childList.item(i), version, encoding, selfClosing));
            }

            if(indentStr != null) {
              buffer.append(indentStr);
            }
            buffer.append("</").append(node.getNodeName()).append(">");
          } else {
            if(selfClosing) {
              StringBuffer subBuffer = new StringBuffer();
              for (int i = 0; i < childList.getLength(); i++) {
                subBuffer.append(toStringElement(-1, childList.item(i), version, encoding, selfClosing));
              }
              // With selfClosing on, text children that serialize to nothing (an empty text node)
              // still give "<a/>" rather than "<a></a>".
              if(subBuffer.length() == 0) buffer.append("/>");
              else {
                buffer.append(">").append(subBuffer);
                buffer.append("</").append(node.getNodeName()).append(">");
              }
            } else {
              buffer.append(">");

              for (int i = 0; i < childList.getLength(); i++) {
                buffer.append(toStringElement(-1, childList.item(i), version, encoding, selfClosing));
              }
              buffer.append("</").append(node.getNodeName()).append(">");
            }
          }
        }
        break;
      }

      // Text 문자열
      case Node.TEXT_NODE: {
        buffer.append(toXMLStr(node.getNodeValue()));
        break;
      }

      // CData 섹션
      case Node.CDATA_SECTION_NODE: {
        // CDATA and comment contents are written raw, with no escaping.
        buffer.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
        break;
      }

      case Node.COMMENT_NODE : {
        buffer.append("<!--").append(node.getNodeValue()).append("-->");
        break;
      }
    }
    // In indented mode every node, including one of a type not handled above, ends with a newline.
    // The public overloads trim the final result.
    if(indent >= 0) {
      buffer.append("\n");
    }
    return buffer.toString();
  }

  public static String toStringElement(int indent, Node node) {
    return toStringElement(indent, node, false);
  }

  public static String toStringElement(int indent, Node node, boolean selfClosing) {
    if(node == null) return "";

    // 도큐먼트를 구하여 인코딩과 버전을 결정한다.
    Document document = (node instanceof Document ? (Document)node : node.getOwnerDocument());

    String encoding = null;
    String version = null;

    if(!(document == null)) {
      encoding = document.getXmlEncoding();
      encoding = (encoding == null ? getDefaultEncoding() : encoding);
      version = document.getXmlVersion();
      // A document with no declared version is written as "1.1", as is a node with no owner
      // document.
      version = (version == null ? "1.1" : version);
    } else {
      encoding = getDefaultEncoding();
      version = "1.1";
    }

    String xml = toStringElement(indent, node, version, encoding, selfClosing);
    if(xml != null) xml = xml.trim();
    return xml;
  }

  public static String toStringElement(int indent, Node node, String encoding) {
    return toStringElement(indent, node, encoding, false);
  }

  public static String toStringElement(int indent, Node node, String encoding, boolean selfClosing) {
    // 도큐먼트를 구하여 인코딩과 버전을 결정한다.
    Document document = (node instanceof Document ? (Document)node : node.getOwnerDocument());

    if(encoding == null) {
      if(!(document == null)) {
        try {
          // The encoding argument wins whenever it is non-null. Otherwise the document's own
          // encoding is read, and any failure falls back to the default.
          encoding = (String)document.getClass().getMethod("getXmlEncoding").invoke(document);
        } catch(Throwable t) {
        }
        encoding = (encoding == null ? getDefaultEncoding() : encoding);
      } else {
        encoding = getDefaultEncoding();
      }
    }

    String version = null;

    if(!(document == null)) {
      try {
        version = (String)document.getClass().getMethod("getXmlVersion").invoke(document);
      } catch(Throwable t) {
      }
      version = (version == null ? "1.1" : version);
    } else {
      version = "1.1";
    }

    String xml = toStringElement(indent, node, version, encoding, selfClosing);
    if(xml != null) xml = xml.trim();
    return xml;
  }

  /** DOM 객체를 XML 문자열로 만든다.
   * @param node 생성할 대상노드
   * @param version xml 버전
   * @param encoding 인코딩 값
   * @return 생성된 XML 문자열
   */
  public static String toStringElementNoIndent(Node node, String version, String encoding) {
    StringBuffer buffer = new StringBuffer();

    int type = node.getNodeType();
    switch (type) {
      // Document
      case Node.DOCUMENT_NODE: {
        Document document = (Document)node;
        buffer.append(new StringBuilder("<?xml version=\"").append(version).append("\" encoding=\"").
              append(encoding).append("\"").append(document.getXmlStandalone() ? " standalone=\"yes\"":"").
              append("?>").toString());
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
          buffer.append(toStringElementNoIndent(nodeList.item(i), version, encoding));
        }
        break;
      }

      // Element 엘리먼트
      case Node.ELEMENT_NODE: {
        buffer.append("<").append(node.getNodeName());
        NamedNodeMap list = node.getAttributes();

        for(int i = 0; i < list.getLength(); i++) {
          Attr attr = (Attr)list.item(i);
          String name = attr.getNodeName();
          if(!name.startsWith(INTERNAL_PREFIX)) {
            buffer.append(" ").append(name).append("=");
            buffer.append("\"").append(toXMLStr(attr.getNodeValue())).append("\"");
          }
        }
        NodeList childList = node.getChildNodes();

        // Child 가 없는 경우....
        if(childList.getLength() == 0) {
          // Here an empty element always self-closes, and whitespace text nodes are copied exactly
          // as they are.
          buffer.append("/>");
        } else {
          buffer.append(">");
          for (int i = 0; i < childList.getLength(); i++) {
            buffer.append(toStringElementNoIndent(childList.item(i), version, encoding));
          }
          buffer.append("</").append(node.getNodeName()).append(">");
        }
        break;
      }

      // Text 문자열
      case Node.TEXT_NODE: {
        buffer.append(toXMLStr(node.getNodeValue()));
        break;
      }

      // CData 섹션
      case Node.CDATA_SECTION_NODE: {
        buffer.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
        break;
      }

      case Node.COMMENT_NODE : {
        buffer.append("<!--").append(node.getNodeValue()).append("-->");
        break;
      }
    }
    return buffer.toString();
  }

  public static final String toXMLStr(String str) {
    if(str == null) return null;
    // Escapes "&" only when it does not already start something shaped like an entity: "#" with 2
    // to 4 digits, or 2 to 6 characters from the A-z range, then ";". So "a & b" becomes "a &amp;
    // b", while "&lt;" and "&#60;" pass through unchanged. Running it twice therefore gives the
    // same result as running it once. Single quotes are left alone, since values are always
    // written inside double quotes.
    str = str.replaceAll("&(?!(#[0-9]{2,4}|[A-z]{2,6});)", "&amp;");
    str = str.replace("<", "&lt;");
    str = str.replace(">", "&gt;");
    str = str.replace("\"", "&quot;");
    return str;
  }

  public static final String toNormalStr(String str) {
    if(str == null) return null;
    // Each replacement works on the previous result, and "&amp;" goes first, so "&amp;lt;" comes
    // out as "<", not "&lt;".
    str = str.replace("&amp;", "&");
    str = str.replace("&lt;", "<");
    str = str.replace("&gt;", ">");
    str = str.replace("&quot;", "\"");
    return str;
  }

  public static final String getDefaultEncoding() {
    return EnUtility.getDefaultEncoding();
  }

  public static final String convertEncoding(String encodine) {
    return EnUtility.convertEncoding(encodine);
  }

  /** 자식노드중에서 공백 텍스트로된 자식만 모두 삭제한다.
   * @param node 대상노드
   */
  public static void removeTextChildNode(Node node) {
    NodeList list = node.getChildNodes();
    for(int i = 0; i < list.getLength(); i++) {
      Node child = list.item(i);
      if(child.getNodeType() == Node.TEXT_NODE && EnUtility.isBlank(child.getTextContent())) {
        node.removeChild(child);
        // Removing a child shrinks the live NodeList, so the index steps back to avoid skipping
        // the next sibling.
        i--;
      } else {
        // Only blank TEXT_NODE children are dropped. Every other child, including non-blank text,
        // is searched recursively.
        removeTextChildNode(child);
      }
    }
  }

  /** 노드중에 원본과 동일한 구조의 신규노드를 복사로 생성한다.
   * @param document 최종적으로 생성될 document (복사된 노드의 최종 거주지...)
   * @param node 복사할 원본 노드
   * @return 원본을 복사한 신규노드
   */
  public static Node copyNode(Document document, Node node) {
    Node newNode = null;
    if(node instanceof Element) {
      Element newElement = document.createElement(node.getNodeName());
      NamedNodeMap attrs = ((Element)node).getAttributes();
      for(int i = 0; i < attrs.getLength(); i++) {
        Node attrNode = attrs.item(i);
        // Attributes are copied by qualified name through setAttribute, so namespace information
        // is not carried over.
        newElement.setAttribute(attrNode.getNodeName(), attrNode.getNodeValue());
      }
      newNode = newElement;
    } else if(node instanceof CDATASection) {
      newNode = document.createCDATASection(((CDATASection)node).getData());
    } else if(node instanceof Text) {
      newNode = document.createTextNode(((Text)node).getData());
    } else if(node instanceof Comment) {
      newNode = document.createComment(((Comment)node).getData());
    } else if(node instanceof Document) {
      Element root = ((Document)node).getDocumentElement();
      return root == null ? null : copyNode(document, root);
    } else {
      return document.importNode(node, true);
    }
    NodeList children = node.getChildNodes();
    for(int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      Node newChild = copyNode(document, child);
      newNode.appendChild(newChild);
    }
    return newNode;
  }

  /** Xml 정보를 담고 있는 바이트 배열을 Xml 문자열로 변환시킨다.
   *  Xml 정보내에 Encoding 정보가 정확해야 한다.
   * @param data Xml 정보가 설정되어 있는 바이트 배열
   * @return Xml 문자열
   * @throws UnsupportedEncodingException 알 수 없는 Encoding 을 만났을 경우 발생됨
   */
  public static String toString(byte[] data) throws UnsupportedEncodingException {
    return toString(data, false);
  }

  /** Xml 정보를 담고 있는 바이트 배열을 Xml 문자열로 변환시킨다.
   *  Xml 정보내에 Encoding 정보가 정확해야 한다.
   * @param data Xml 정보가 설정되어 있는 바이트 배열
   * @return Xml 문자열
   * @throws UnsupportedEncodingException 알 수 없는 Encoding 을 만났을 경우 발생됨
   */
  public static String toString(byte[] data, boolean removeHeader) throws UnsupportedEncodingException {
    if(data == null) return null;
    if(data.length < 5) {
      return new String(data);
    }
    // Only data that begins exactly with "<?xml" is split. Anything else, such as data with a
    // leading byte-order mark, is decoded whole with the platform default charset.
    String startToken = new String(data, 0, 5);
    if(!startToken.equals("<?xml")) {
      return new String(data);
    }
    int eIdx = -1;
    for(int i = 5; i < data.length - 1; i++) {
      if(data[i] == '?' && data[i + 1] == '>') {
        // eIdx points at the ">" of the first "?>". For `<?xml version="1.0"
        // encoding="UTF-8"?><a/>`, "?" is at 36, so eIdx is 37 and hLength is 38.
        eIdx = i + 1;
        break;
      }
    }

    if(eIdx == -1) {
      return new String(data);
    }

    int hLength = eIdx + 1;
    StringBuffer buffer = new StringBuffer();
    String xmlHeader = new String(data, 0, hLength);
    if(!removeHeader) {
      buffer.append(xmlHeader);
    }
    String encoding = null;

    // The header is lowercased before the search, so the name comes out as "utf-8". Java charset
    // lookup ignores case. Only a double-quoted encoding is found; a single-quoted one leaves the
    // body in the default charset.
    xmlHeader = xmlHeader.toLowerCase();
    int encSidx = xmlHeader.indexOf("encoding=\"");
    if(encSidx != -1) {
      // 10 is the length of `encoding="`.
      encSidx += 10;
      int encEidx = xmlHeader.indexOf("\"", encSidx);
      if(encEidx != -1) {
        encoding = xmlHeader.substring(encSidx, encEidx);
      }
    }
    // An unknown encoding name throws UnsupportedEncodingException here.
    String body = encoding == null ? new String(data, hLength, data.length - hLength) : new String(data, hLength, data.length - hLength, encoding);
    buffer.append(body);

    return buffer.toString();
  }

  /** 엘리먼트 노드에 붙어있는 프리픽스를 모두 삭제한다.
   * @param node prefix 가 설정되어 있는 DOM node
   */
  public static void removePrefix(Node node) {
    if(node instanceof Element) {
      // Only element prefixes are cleared; attribute prefixes stay as they are.
      node.setPrefix(null);
    }
    NodeList list = node.getChildNodes();
    for(int i = 0; i < list.getLength(); i++) {
      removePrefix(list.item(i));
    }
  }

// -------------------------- Node <-> Map 변환관련 메소드들 ------------------------

  /** DOM 객체를 Map 객체로 변환시킨다.
   * @param node 변환대상 node
   * @return DOM 객체로 부터 생성된 Map
   */
  public static Map nodeToMap(Node node) {
    return nodeToMap(node, false);
  }

  /** DOM 객체를 Map 객체로 변환시킨다.
   * @param node 변환대상 node
   * @param simple Text Value Node 를 사용하여 단순화된 Map 을 반환할지 여부 (Map 의 키 : 설정된 값) ..
   * @return DOM 객체로 부터 생성된 Map
   */
  public static Map nodeToMap(Node node, boolean simple) {
    return nodeToMap(node, "", new ValueMap(), simple);
  }

  /** DOM 객체를 Map 객체로 변환시킨다.
   * @param node 변환대상 node
   * @param textKeyName Text 값의 Key 로 사용될 이름 (기본값은 '')
   * @param simple Text Value Node 를 사용하여 단순화된 Map 을 반환할지 여부 (Map 의 키 : 설정된 값) ..
   * @return DOM 객체로 부터 생성된 Map
   */
  public static Map nodeToMap(Node node, String textKeyName, boolean simple) {
    return nodeToMap(node, textKeyName, new ValueMap(), simple);
  }

  /** Document 혹은 Element 타입의 노드를 해당 구조의 Map 으로 변환시킨다.
   * @param node DOM 객체 (Document 혹은 Element 타입 이여야 함)
   * @param textKeyName Text 값의 Key 로 사용될 이름 (기본값은 '')
   * @param map 채울 기반 Map
   * @param simple Text Value Node 를 사용하여 단순화된 Map 을 반환할지 여부 (Map 의 키 : 설정된 값) ..
   * @return 채워진 Map
   */
  public static Map nodeToMap(Node node, String textKeyName, Map<String, Object> map, boolean simple) {
    if(node instanceof Document) {
      Element root = ((Document)node).getDocumentElement();
      if(root != null) {
        ValueMap rootMap = new ValueMap();
        // A Document yields a single key, the root element's name, holding the root's map.
        map.put(root.getNodeName(), rootMap);
        nodeToMap(root, textKeyName, rootMap, simple);
      }
    } else if(node instanceof Element) {
      Element element = (Element)node;
      NamedNodeMap attrMap = element.getAttributes();
      if(attrMap != null) {
        int cnt = attrMap.getLength();
        for(int i = 0; i < cnt; i++) {
          Node attrNode = attrMap.item(i);
          // Attributes and child elements are stored as keys of the same map, so a child element
          // and an attribute with the same name use one key.
          map.put(attrNode.getNodeName(), attrNode.getNodeValue());
        }
      }
      NodeList list = element.getChildNodes();
      if(list != null) {
        StringBuffer textBuffer = new StringBuffer();
        for(int i = 0; i < list.getLength(); i++) {
          Node child = list.item(i);
          // In simple mode an element with no attributes and exactly one Text or CDATA child
          // becomes a plain string under its element name, e.g. <id>7</id> becomes id="7".
          if(simple && isTextValueNode(child)) {
            map.put(child.getNodeName(), child.getChildNodes().item(0).getNodeValue());
          } else if(child instanceof Element) {
            Element childElement = (Element)child;
            ValueMap childMap = new ValueMap();
            map.put(childElement.getNodeName(), childMap);
            nodeToMap(childElement, textKeyName, childMap, simple);
          } else if(child instanceof Text) {
            Text text = (Text)child;
            textBuffer.append(text.getTextContent());
          }
        }
        String text = textBuffer.toString();
        // Text from all direct Text and CDATA children is joined, but stored under textKeyName
        // only when it is not blank. Formatting whitespace alone therefore adds no key.
        if(!EnUtility.isBlank(text)) map.put(textKeyName, text);
      }
    }
    return map;
  }

  /** 지정된 노드가 Text Value 노드인지를 계산하여 반환한다.
   *  하나의 텍스트 자식을 갖고 있으며 속성이 아무것도 없는 노드일 경우 true 반환
   * @param node 검사할 node
   * @return 조건 만족여부
   */
  private static boolean isTextValueNode(Node node) {
    NamedNodeMap attrMap = node.getAttributes();
    if(attrMap != null && attrMap.getLength() > 0) return false;
    NodeList list = node.getChildNodes();
    if(list != null && list.getLength() == 1 && list.item(0) instanceof Text) return true;
    return false;
  }

  /** Map 객체를 DOM 객체로 변환시킨다.<br>
   *  하위 키가 1개이상인 경우에는 List 에 저장된다.......<br>
   *  Map 의 최상위에 1개의 하위요소를 갖고 있어야 하며 그 대상을 루트노드로 판단한다.
   * @param map 변환대상 Map
   * @return Map 객체로 부터 생성된 DOM 객체
   * @throws Exception 파라미터를 처리하거나 파서를 생성하던 시점에 오류가 발생됨
   */
  public static Node mapToNode(Map<String, Object> map) throws Exception {
    return mapToNode(map, false);
  }

  /** Map 객체를 DOM 객체로 변환시킨다.<br>
   *  하위 키가 1개이상인 경우에는 List 에 저장된다.......<br>
   *  Map 의 최상위에 1개의 하위요소를 갖고 있어야 하며 그 대상을 루트노드로 판단한다.
   * @param map 변환대상 Map
   * @param cdata 텍스트 값을 CDATA 섹션으로 생성할지 여부
   * @return Map 객체로 부터 생성된 DOM 객체
   * @throws Exception 파라미터를 처리하거나 파서를 생성하던 시점에 오류가 발생됨
   */
  public static Node mapToNode(Map<String, Object> map, boolean cdata) throws Exception {
    return mapToNode(map, "", cdata);
  }

  /** Map 객체를 DOM 객체로 변환시킨다.<br>
   *  하위 키가 1개이상인 경우에는 List 에 저장된다.......<br>
   *  Map 의 최상위에 1개의 하위요소를 갖고 있어야 하며 그 대상을 루트노드로 판단한다.
   * @param map 변환대상 Map
   * @param textKeyName Text 값을 말할때 사용될 이름
   * @param cdata 텍스트 값을 CDATA 섹션으로 생성할지 여부
   * @return Map 객체로 부터 생성된 DOM 객체
   * @throws Exception 파라미터를 처리하거나 파서를 생성하던 시점에 오류가 발생됨
   */
  public static Node mapToNode(Map<String, Object> map, String textKeyName, boolean cdata) throws Exception {
    EnDOMParser parser = new EnDOMParser();
    parser.newDocument(false);
    return mapToNode(map, textKeyName, parser.getDocument(), cdata);
  }

  /** Map 객체를 DOM 객체로 변환시킨다.<br>
   *  하위 키가 1개이상인 경우에는 List 에 저장된다.......<br>
   * @param map 변환대상 Map
   * @param textKeyName Text 값을 말할때 사용될 이름
   * @param node 저장될 DOM 객체 (Document or Root Element)
   * @param cdata 텍스트 값을 CDATA 섹션으로 생성할지 여부
   * @return Map 객체로 부터 생성된 DOM 객체
   */
  public static Node mapToNode(Map<String, Object> map, String textKeyName, Node node, boolean cdata) {
    if(map != null) {
      textKeyName = (textKeyName == null ? "" : textKeyName);
      // The keys are copied first, so elements and attributes come out in the map's key order.
      String[] names = map.keySet().toArray(new String[map.size()]);
      for(String name : names) {
        Object value = map.get(name);
        if(textKeyName.equals(name)) {
          String text = (value == null ? "" : value.toString());
          // Text can hold either result because CDATASection extends Text.
          Text element = (cdata ? getDocument(node).createCDATASection(text) : getDocument(node).createTextNode(text));
          node.appendChild(element);
        } else if(value instanceof Map) {
          Element element = getDocument(node).createElement(name);
          node.appendChild(element);
          mapToNode((Map)value, textKeyName, element, cdata);
        } else if(value instanceof List) {
          List list = (List)value;
          // Each Map item becomes its own element with the same name. Any other item becomes a
          // bare text node directly in the current node, not wrapped in an element.
          for(Object ele : list) {
            if(ele instanceof Map) {
              Element element = getDocument(node).createElement(name);
              node.appendChild(element);
              mapToNode((Map)ele, textKeyName, element, cdata);
            } else {
              String eleTxt = (ele == null ? "" : ele.toString());
              Text element = (cdata ? getDocument(node).createCDATASection(eleTxt) : getDocument(node).createTextNode(eleTxt));
              node.appendChild(element);
            }
          }
        } else {
          // Scalar values become attributes only on an Element. On a Document they are dropped. A
          // null value is written as an empty attribute.
          if(node instanceof Element) {
            Element element = (Element)node;
            element.setAttribute(name, value == null ? "" : value.toString());
          }
        }
      }
      return node;
    }
    return node;
  }

  private static Document getDocument(Node node) {
    return (node instanceof Document ? (Document)node : node.getOwnerDocument());
  }

  /** 부모에서 특정이름을 가진 하위 엘리먼트를 찾는다. (1건만...)
   * @param parent 부모
   * @param name 하위 엘리먼트 이름
   * @return 찾은 엘리먼트, 없으면 null 반환
   */
  public static final Element findChildElement(Element parent, String name) {
    if(parent == null || name == null) return null;
    NodeList nl = parent.getChildNodes();
    if(nl == null || nl.getLength() == 0) return null;
    for(int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if(node instanceof Element) {
        Element element = (Element)node;
        // Only direct children are checked, matched by tag name including any prefix.
        if(name.equals(element.getTagName())) {
          return element;
        }
      }
    }
    return null;
  }

  /** 부모에서 특정이름을 가진 하위 엘리먼트를 찾는다.
   * @param parent 부모
   * @param name 하위 엘리먼트 이름
   * @return 찾은 엘리먼트들, 없으면 null 반환
   */
  public static final Element[] findChildElements(Element parent, String name) {
    if(parent == null || name == null) return null;
    NodeList nl = parent.getChildNodes();
    if(nl == null || nl.getLength() == 0) return null;
    List<Element> list = new ArrayList<Element>();
    for(int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if(node instanceof Element) {
        Element element = (Element)node;
        if(name.equals(element.getTagName())) {
          list.add(element);
        }
      }
    }
    // No match gives null, never an empty array.
    return (list.isEmpty() ? null : list.toArray(new Element[list.size()]));
  }

// --------------------------- CONSTRUCTORS ---------------------------

  private XMLUtility() {
  }
}
