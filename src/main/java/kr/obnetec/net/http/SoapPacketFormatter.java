/*
 * Converts between SOAP envelope bytes and the content carried in NetData, choosing the SOAP 1.1
 * or 1.2 protocol from the configured version. deserialize parses an incoming envelope with a SAAJ
 * MessageFactory and turns the body into a DOM Document (through copyNode), the result of
 * Gson.fromJson, or the body text as bytes, according to contentType. serialize goes the other
 * way: it brings the content to a String or Document, builds an envelope under the configured
 * prefix and namespace, optionally wraps the content in a fault detail, and copies elements in
 * through copySoapNode. setProperties and setVersion set the version, prefix and namespaceUrl
 * state that both directions read.
 */
package kr.obnetec.net.http;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import kr.obnetec.google.gson.Gson;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.log.ILogger;
import kr.obnetec.net.NetData;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SoapPacketFormatter extends HttpPacketFormatter
{
	/**
	 * Marks a Document root that stands for the whole body: deserialize gives this name to the
	 * root when several body elements match, and serialize recognises it and copies that root's
	 * element children instead of the root itself.
	 */
	public static final String SOAP_BODY_NAME = "soap:Body";
	public static final String SOAP_VERSION_11 = "1.1";
	public static final String SOAP_VERSION_12 = "1.2";
	
	/**
	 * SOAP envelope 네임스페이스 prefix
	 */
	private String prefix = "SOAP";

	/**
	 * SOAP envelope 네임스페이스 URL
	 */
	private String namespaceUrl = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * 버전
	 */	
	private String version;

	/**
	 * 설정 프로퍼티 세팅
	 * 
	 * @param property 설정 프로퍼티
	 * @throws Exception 예외
	 */
	@Override
	public void setProperties(Map<String, String> property) throws Exception
	{
		// The soap version is read before the prefix because the default prefix depends on it.
		super.setProperties(property);
		String value = property.get("soapVersion");
		if (EnUtility.isBlank(value) == false)
			version = value;
		
		value = property.get("prefix");
		if (EnUtility.isBlank(value) == false)
			prefix = value;
		else
		{
			if (isVersion12())
				prefix = "SOAP12";
			else
				prefix = "SOAP";
		}
		
		// The namespace URL follows the version even when an explicit prefix was given.
		if (isVersion12())
			namespaceUrl = "http://www.w3.org/2003/05/soap-envelope";
		else
			namespaceUrl = "http://schemas.xmlsoap.org/soap/envelope/";
	}
	
	/**
	 * 바이트 배열을 XML, JSON 타입에 따라 Object (XML : org.w3c.dom.Document, JSON : Map) 객체로 변경 
	 * contentType 을 이용 변환
	 * 
	 * @param binary 바이트 배열
	 * @param netData 네트워크 요청 정보 객체
	 * @param contentType contentType
	 * @param contentEncoding contentEncoding
	 * @return 입력된 바이트 배열과 contentType 에 따라 변환된 객체 리턴
	 * @throws Exception Exception
	 * @see kr.obnetec.net.http.HttpPacketFormatter#deserialize(byte[], kr.obnetec.net.NetData, java.lang.String, java.lang.String)
	 */
	@Override
	public NetData deserialize(byte[] binary, NetData netData, String contentType, String contentEncoding) throws Exception
	{
		// A null byte array returns netData unchanged, which may itself be null.
		if (binary == null)
			return netData;
		
		if (netData != null)
		{
        	// For a GET request the content is not parsed, so netData keeps whatever content it
        	// already had.
        	Object header = netData.getEtcData("httpHeader");
        	if (header instanceof HttpRequestHeader == true)
        	{
        		if ("GET".equalsIgnoreCase(((HttpRequestHeader)header).getProtocol()) == true)
        			return netData;
        	}
		}
		
		if (EnUtility.isBlank(contentEncoding))
			contentEncoding = XMLUtility.getDefaultEncoding();
		
		ILogger logger = BaseLogger.getContextLogger();
		if (logger != null && logger.isTrace() == true)
			logger.trace(Messages.getString("SoapPacketFormatter.recvXmlMessage", contentEncoding, NetData.toString(binary, contentEncoding)));

		// The parsing protocol comes from isVersion12, so the configured version, not the
		// envelope, decides how the bytes are read.
		SOAPMessage message = MessageFactory.newInstance(isVersion12() ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(null, new ByteArrayInputStream(binary));			
		if (EnUtility.isBlank(contentEncoding) == false)
			message.setProperty(SOAPMessage.CHARACTER_SET_ENCODING, contentEncoding);
		
		SOAPBody soapBody = message.getSOAPBody();
		
		Object result = null;
		if ("XML".equals(contentType))
		{
			// An optional handler stored under soap.nameSpaceHandler supplies a namespace URI;
			// when it yields null every element child of the body counts as a candidate.
			NamespaceHandler nameSpaceHandler = (NamespaceHandler)netData.getEtcData("soap.nameSpaceHandler"); 
			String ns = null;
			if (nameSpaceHandler != null)
			{
				ns = nameSpaceHandler.getNamespace(netData);
			}
			
			Element targetElement = null;
			
			// 대상 요소가 둘 이상이면 Body 전체를 대상으로 함
			NodeList children = soapBody.getChildNodes();
			if (children != null)
			{
				for (int i = 0; i < children.getLength(); i++)
				{
					Node child = children.item(i);
					if (child instanceof Element)
					{
						if (ns == null || (ns.equals(child.getNamespaceURI()) == true))
						{
							// A second matching element switches the target to the body itself,
							// e.g. body children a and b with no namespace filter give the whole
							// body, later copied with the root name soap:Body.
							if (targetElement != null)
							{
								targetElement = (Element)soapBody;
								break;
							}
							else
								targetElement = (Element)child;
						}
					}
				}
			}
						
			// When no child matches, result stays null and netData.content is set to null below.
			if (targetElement != null)
			{
				// Prefixes are removed only when a namespace filter picked the element.
				if (ns != null)
					XMLUtility.removePrefix(targetElement);
				
				EnDOMParser parser = new EnDOMParser();
				parser.newDocument();
				Document document = parser.getDocument();
				// The soapRoot flag is true only when the body itself was chosen, so only then is
				// the copied root renamed.
				copyNode(targetElement, document, document, targetElement == soapBody);
				result = document;
			}
		}
		else if ("JSON".equals(contentType))
		{
			// JSON content is taken from the body's text, not from its element structure.
			String content = soapBody.getTextContent();
			result = new Gson().fromJson(content);
		}
		else
		{
			// Any other content type yields the body text encoded with contentEncoding.
			String content = soapBody.getTextContent();
			if (content != null)
			{
				if (EnUtility.isBlank(contentEncoding))
					result = content.getBytes();
				else
					result = content.getBytes(contentEncoding);
			}
		}
		
		// contentBinary keeps the raw envelope bytes while content holds the extracted body.
		netData.contentLength = binary.length;
		netData.contentType = contentType;
		netData.content = result;
		netData.contentBinary = binary;
		return netData;
	}

	/**
	 * XML 형태로 객체를 구성해서 바이트 배열 생성
	 * 
	 * @param object 바이트 배열을 만들 대상 객체 (+추가 정보 등)
	 * @param contentType contentType
	 * @param contentEncoding contentEncoding
	 * @param contentIndenting contentIndenting
	 * @return 요청된 객체를 기반으로 XML 형태로 문자열 생성해서 바이트 배열로 리턴 
	 * @throws Exception Exception
	 * @see kr.obnetec.net.http.HttpPacketFormatter#serialize(java.lang.Object, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public byte[] serialize(Object object, String contentType, String contentEncoding, boolean contentIndenting) throws Exception
	{
		// A null object, or a NetData whose content is null, produces no bytes at all.
		if (object == null)
			return null;
		
		NetData netData = null;
		if (object instanceof NetData)
		{
			netData = (NetData)object;
			object = netData.content;
			if (object == null)
				return null;
		}
		
		ILogger logger = BaseLogger.getContextLogger();

		Object content = null;
		// Strings and byte arrays are accepted for every contentType; bytes are decoded with
		// contentEncoding or the platform default when it is blank.
		if (object instanceof CharSequence)
			content = object.toString();
		else if (object instanceof byte[])
		{
			if (EnUtility.isBlank(contentEncoding))
				content = new String((byte[])object);
			else
				content = new String((byte[])object, contentEncoding);
		}
		else if ("XML".equals(contentType))
		{
			if (object instanceof Document)
				content = object;
			else
				throw new Exception(Messages.getString("SoapPacketFormatter.invalidContent", object.getClass().getName(), contentType));
		}
		else if ("JSON".equals(contentType))
		{
			if (object instanceof Map)
				content = new Gson(contentIndenting).toJson(object);
			else
				throw new Exception(Messages.getString("SoapPacketFormatter.invalidContent", object.getClass().getName(), contentType));
		}
		else
			throw new Exception(Messages.getString("SoapPacketFormatter.invalidContent", object.getClass().getName(), contentType));

        //SOAPMessage 생성
		MessageFactory factory = MessageFactory.newInstance(isVersion12() ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL);
		SOAPMessage message = factory.createMessage();
		
		// Object for message parts
		SOAPPart part = message.getSOAPPart();
		SOAPEnvelope envelope = part.getEnvelope();
		SOAPHeader header = envelope.getHeader();
		SOAPBody body = message.getSOAPBody();
		if (EnUtility.isBlank(prefix) == false)
		{
			// The envelope's default prefix declaration is replaced so that envelope, header and
			// body all use the configured prefix bound to namespaceUrl.
			envelope.removeNamespaceDeclaration(envelope.getPrefix());
			envelope.addNamespaceDeclaration(prefix, namespaceUrl);
			envelope.setPrefix(prefix);
			header.setPrefix(prefix);
			body.setPrefix(prefix);
		}
		
		if (content != null)
		{
			// A namespace under soap.nameSpace is declared on the envelope as prefix "message" and
			// later applied to each copied top-level element.
			String nameSpace = null;
			if (netData != null)
				nameSpace = (String)netData.getEtcData("soap.nameSpace");
			
			if (EnUtility.isBlank(nameSpace) == false)
				message.getSOAPPart().getEnvelope().addNamespaceDeclaration("message", nameSpace);
			
			SOAPElement targetSoapElement = null;
			// Only the presence of the soap.fault key matters; code and message are optional and
			// the content is placed in the fault's detail instead of the body.
			if (netData != null && netData.containsEtcData("soap.fault") == true)
			{
				SOAPFault fault = body.addFault();
				
				String faultCode = (String)netData.getEtcData("soap.fault.code");
				String faultMessage = (String)netData.getEtcData("soap.fault.message");

				if (EnUtility.isBlank(faultCode) == false)
					fault.setFaultCode(faultCode);
				if (EnUtility.isBlank(faultMessage) == false)
					fault.setFaultString(faultMessage);
					
				targetSoapElement = fault.addDetail();
			}
			else
			{
				targetSoapElement = body;
			}
				
			// XML given as text is parsed into a Document so it can be copied element by element;
			// a parse failure is rethrown with the invalid-XML message.
			if ("XML".equals(contentType) && (content instanceof String) == true)
			{
				try
				{
					EnDOMParser parser = new EnDOMParser(new InputSource(new StringReader((String)content)), null);
					parser.parse();
					content = parser.getDocument();
				}
				catch (Exception e)
				{
					throw new Exception(BaseLogger.makeErrorMessage(Messages.getString("SoapPacketFormatter.invalidXmlText"), e));
				}
			}
			
			if (content instanceof Document)
			{
				Document document = (Document)content;
				Element root = document.getDocumentElement();
				
				List<Element> elementList = new ArrayList<Element>();
				
				// Text nodes directly under a soap:Body root are dropped, since only its element
				// children are collected.
				if (SOAP_BODY_NAME.equals(root.getNodeName()) == true)
				{
					NodeList nl = root.getChildNodes();
					if (nl != null)
					{
						for (int i = 0; i < nl.getLength(); i++)
						{
							Node child = nl.item(i);
							if (child instanceof Element)
								elementList.add((Element)child);
						}
					}
				}
				else
					elementList.add(root);
				
				for (Element element : elementList)
				{
					SOAPElement sElement = copySoapNode(element, targetSoapElement);	
					if (EnUtility.isBlank(nameSpace) == false)
						sElement.setPrefix("message");
				}
			}
			else
				targetSoapElement.setTextContent(content.toString());
		}
		
		String xml = XMLUtility.toStringElement(contentIndenting? 0 : -1, message.getSOAPPart(), contentEncoding);
		if (logger != null && logger.isTrace() == true)
			logger.trace(Messages.getString("SoapPacketFormatter.sendXmlMessage", contentEncoding, xml));
		return NetData.toBinary(xml, contentEncoding);
	}

	/**
	 * Recursively copies a DOM node under a SAAJ element and returns the new element, or the
	 * parent for non-element nodes.
	 */
	private SOAPElement copySoapNode(Node node, SOAPElement soapElement) throws Exception
	{
        if (node instanceof Element)
		{
			Element element = (Element)node;
			
			// Collects the element's own xmlns:p declarations, keyed by prefix, in attribute
			// order.
			LinkedHashMap<String, String> namespace = new LinkedHashMap<String, String>();
			
	        NamedNodeMap map = element.getAttributes();
			for (int i = 0; i < map.getLength(); i++)
			{
				Attr attr = (Attr)map.item(i);
				if (attr.getName().startsWith("xmlns:") == true)					
					namespace.put(attr.getName().substring(6), attr.getValue());
			}			
			
			SOAPElement newSoapElement = null;
			if (node.getNodeName().contains(":") == true)
			{
				String prefix = node.getNodeName().substring(0, node.getNodeName().lastIndexOf(":"));
				String nodeName = node.getNodeName().substring(node.getNodeName().lastIndexOf(":") + 1);
				
				// When the element's prefix is declared on the element itself, the child is
				// created with that URI and the declaration is removed from the map so it is not
				// added twice; otherwise the prefix must resolve from an ancestor.
				if (namespace.containsKey(prefix) == true)
				{
					newSoapElement = soapElement.addChildElement(nodeName, prefix , (String)namespace.get(prefix));
					namespace.remove(prefix);
				}
				else
					newSoapElement = soapElement.addChildElement(nodeName, prefix);
			}
			else
				newSoapElement = soapElement.addChildElement(node.getNodeName());
				
			// E.g. m:a with xmlns:m="urn:x" and xmlns:n="urn:y" creates a bound to urn:x and then
			// declares n here.
			for (Map.Entry<String, String> e : namespace.entrySet())
				newSoapElement.addNamespaceDeclaration(e.getKey(), e.getValue());
			
			// Every attribute is then set by name, including the xmlns ones and a default xmlns
			// that the map above skips.
			for (int i = 0; i < map.getLength(); i++)
			{
				Attr attr = (Attr)map.item(i);
				newSoapElement.setAttribute(attr.getName(), attr.getValue());
			}
			
			NodeList children = element.getChildNodes();
			if (children != null)
			{				
				for (int i = 0; i < children.getLength(); i++)			
					copySoapNode(children.item(i), newSoapElement);	
			}
			return newSoapElement;
		}
			
		// Text and CDATA both become plain text nodes; comments and other node types are not
		// copied.
		switch (node.getNodeType())
    	{
    		case Node.TEXT_NODE :
    		{
    			soapElement.addTextNode(node.getNodeValue());
    			break;
    		}
    		case Node.CDATA_SECTION_NODE :
    		{
    			soapElement.addTextNode(node.getNodeValue());
    			break;
    		}
    	}
    	return soapElement;
	}
	
	/**
	 * Copies a node into a plain DOM Document; unlike copySoapNode, CDATA stays CDATA and elements
	 * are created from their qualified names without a namespace URI.
	 */
	private void copyNode(Node node, Node to, Document document, boolean soapRoot)
	{
		if (node instanceof Element)
		{
			Element element = (Element)node;
			
			// Only the top call can pass soapRoot as true; recursive calls pass false, so nested
			// elements keep their names.
			Element toElement = document.createElement(soapRoot? SOAP_BODY_NAME : node.getNodeName());
			to.appendChild(toElement);
			
	        NamedNodeMap map = element.getAttributes();
			for (int i = 0; i < map.getLength(); i++)
			{
				Attr attr = (Attr)map.item(i);
				toElement.setAttribute(attr.getName(), attr.getValue());
			}
			
			NodeList children = element.getChildNodes();
			if (children != null)
			{				
				for (int i = 0; i < children.getLength(); i++)			
					copyNode(children.item(i), toElement, document, false);	
			}
			
			return;
		}
		
		switch (node.getNodeType())
    	{
    		case Node.TEXT_NODE :
    		{
    			to.appendChild(document.createTextNode(node.getNodeValue()));
    			break;
    		}
    		case Node.CDATA_SECTION_NODE :
    		{
    			to.appendChild(document.createCDATASection(node.getNodeValue()));
    			break;
    		}
    	}
	}

	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Changing the prefix leaves namespaceUrl as it is.
	 */
	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}
	
	/**
	 * Only the exact string "1.2" selects SOAP 1.2; null, "1.1" or any other value means 1.1.
	 */
	public boolean isVersion12()
	{
		return SOAP_VERSION_12.equals(version);
	}	

	/**
	 * 버전을 리턴한다.
	 * 
	 * @return 버전
	 */
	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * 버전을 설정한다.
	 * 
	 * @param version 버전 
	 */
	@Override
	public void setVersion(String version)
	{
		this.version = version;
		// The namespace URL is recomputed from the version but the prefix is not, unlike
		// setProperties, so a default SOAP prefix can end up bound to the 1.2 namespace.
		namespaceUrl = isVersion12() ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
	}
}
