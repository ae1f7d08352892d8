/*
 * Builds a logic flow from logic XML through SAX callbacks, turning each top-level element under
 * /logic into a LogicElement stored by id in document order. elementStart creates an element for
 * each top-level path and keeps it in a temp field, so that nested elements (inputInfo, case,
 * property, exceptionInfo, error code and message) can attach their data to the parent that is
 * still open. characters, startCDATA and endCDATA gather body text into textBuffer or text, and
 * elementEnd copies that text into the open element and clears the temp fields. A nextable element
 * left without a nextId is linked to the element created after it. Once parsing finishes, the
 * getters expose the start element, the id table, the exception handler table and the UI data
 * text.
 */
package kr.obnetec.logic;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.classloader.ClassFactory;
import kr.obnetec.properties.PropertyInfomation;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnSAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Logic XML을 로딩하여 로직의 각 엘리먼트들을 관리용 데이터 맵에 저장하는 XML 파서.
 */
@SuppressWarnings("deprecation")
public class LogicXmlParser extends EnSAXParser implements LogicKeyword {
	/** 시작 로직 엘리먼트를 보관하고 있는 변수, start 엘리먼트 */
	private StartLogicElement startLogicElement;
	/** 로직 엘리먼트 테이블(ID : 엘리먼트). LinkedHashMap 사용 */
	private final Map<String, LogicElement> modifyMap = new LinkedHashMap<String, LogicElement>();
	/** 예외 핸들러 엘리먼트 테이블, LinkedHashMap 사용 */
	private final Map<Class, ExceptionHandlerLogicElement> exceptionHandlerMap = new LinkedHashMap<Class, ExceptionHandlerLogicElement>();
	/** 로직에서 사용할 클래스 로딩용 ClassFactory */
	private ClassFactory classFactory;
	/** UI에서 사용하는 table 문자열 데이터 */
	private String uiDataText;
	/** UI에서 사용하는 table을 읽을지 여부 */
	private boolean readUIData;

	/* variables for element temp */
	private CodeLogicElement lineProcLogicElement;
	private LogLogicElement logLogicElement;
	private ConditionLogicElement conditionChoiceLogicElement;
	private IteratorLogicElement iteratorLogicElement;
	private SwitchLogicElement switchLogicElement;
	private IncludeLogicElement includeLogicElement;
	private ActionLogicElement actionLogicElement;
	private String includeLogicElementPropName;
	private String actionLogicElementPropName;
	private ErrorLogicElement errorLogicElement;
	private ErrorLogicElement.Code code;
	private StringBuffer textBuffer;
	private String text;
	private LogicElement prevElement;
	private ExceptionHandlerLogicElement exceptionHandlerElement;
	private ArrayList<ExceptionInfo> exceptionInfoList;

	/**
	 * LogicXmlParser 기본 생성자
	 * 
	 * @param inputSource
	 *            로직 테이블 XML 데이터 xml source
	 * @param validation
	 *            xml schema 를 사용한 테이블 검증 여부
	 * @param classFactory
	 *            로직 테이블에서 사용할 class 들을 동적으로 로딩할 ClassFactory
	 */
	public LogicXmlParser(InputSource inputSource, boolean validation,
			ClassFactory classFactory) {
		// Delegates with readUIData false, so uiData text is skipped, condition and iterator
		// elements get true as their last argument, and action elements receive the classFactory.
		this(inputSource, false, validation, classFactory);
	}

	/**
	 * LogicXmlParser 생성자
	 * 
	 * @param inputSource
	 *            로직 테이블 XML 데이터 xml source
	 * @param readUIData
	 *            UI를 위한 table 데이터 로딩 여부
	 * @param validation
	 *            xml schema 를 사용한 테이블 검증 여부
	 * @param classFactory
	 *            로직 테이블에서 사용할 class 들을 동적으로 로딩할 ClassFactory
	 */
	public LogicXmlParser(InputSource inputSource, boolean readUIData, boolean validation,
			ClassFactory classFactory) {
		// The schema is looked up only when validation is requested; findXsd returns null when
		// Logic.xsd cannot be found.
		super(inputSource, validation ? findXsd() : null);
		this.classFactory = classFactory;
		this.readUIData = readUIData;
	}

	/**
	 * 시스템에서 XSD 파일을 찾음
	 * 
	 * @return XSD SAX 파서 입력 소스
	 */
	private static InputSource findXsd() {
		// A relative resource name resolves against this class's package directory, so the schema
		// must sit beside LogicXmlParser on the classpath.
		InputStream is = LogicXmlParser.class.getResourceAsStream("Logic.xsd");
		if (is == null) {
			return null;
		}
		return new InputSource(is);
	}

	/**
	 * XML Element Start 시 호출 됨
	 * 
	 * @param absPath
	 *            Element 의 절대 경로
	 * @param qName
	 *            Element 이름(에러 등을 위해 사용)
	 * @param atts
	 *            Attribute 정보
	 * @throws SAXException
	 *             파싱 중 예외 발생
	 */
	@Override
	protected void elementStart(String absPath, String qName, Attributes atts)
			throws SAXException {
		try {
			LogicElement element = null;
			// The root element creates nothing, so element stays null and the registration block
			// below is skipped.
			if ("/logic".equals(absPath)) {
				/* XML 파일 루트는 무시 */
			} else if ("/logic/start".equals(absPath)) {
				// The start element is kept in a field as well, because its inputInfo children
				// arrive as separate callbacks and must reach it.
				element = startLogicElement = new StartLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"));
			} else if ("/logic/start/inputInfo".equals(absPath)) {
				// startLogicElement is never cleared, so this only skips inputInfo seen before any
				// start element; a blank name becomes a SAXException through the catch at the end.
				if (startLogicElement != null) {
					String name = atts.getValue("name");
					if (EnUtility.isBlank(name)) {
						throw new Exception("Name id blank!");
					}
					// An input is nullable only when the attribute is exactly "true"; a missing or
					// different value makes it required.
					PropertyInfomation pInfo = new PropertyInfomation(name,
						atts.getValue("type"),
						atts.getValue("desc"),
						"true".equals(atts.getValue("nullable")),
						atts.getValue("defaultValue"));
					pInfo.setEditable(true);
					startLogicElement.addPropertyInfomation(pInfo);
				}
			} else if ("/logic/end".equals(absPath)) {
				element = new EndLogicElement(atts.getValue("id"), atts
						.getValue("desc"), atts.getValue("returnVar"));
			} else if ("/logic/condition".equals(absPath)) {
				// The last argument is the inverse of readUIData, so it is false when loading for
				// the UI.
				element = conditionChoiceLogicElement = new ConditionLogicElement(
						atts.getValue("id"), atts.getValue("desc"), atts
								.getValue("nextId"), atts.getValue("condition"),
						atts.getValue("gotoId"), !readUIData);
			} else if ("/logic/iterator".equals(absPath)) {
				element = iteratorLogicElement = new IteratorLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"), atts.getValue("iterator"), atts
						.getValue("break"), atts.getValue("existId"), !readUIData);
			} else if ("/logic/switch".equals(absPath)) {
				element = switchLogicElement = new SwitchLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"), atts.getValue("caseCode"));
			} else if ("/logic/switch/case".equals(absPath)) {
				if (switchLogicElement != null) {
					switchLogicElement.putCase(atts.getValue("code"), atts
							.getValue("nextId"), atts.getValue("desc"));
				}
			} else if ("/logic/code".equals(absPath)) {
				element = lineProcLogicElement = new CodeLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"));
				// Opening a buffer makes characters() record the body of this code element, which
				// elementEnd turns into its expression.
				textBuffer = new StringBuffer();
			} else if ("/logic/log".equals(absPath)) {
				element = logLogicElement = new LogLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"), atts.getValue("mode"));
				textBuffer = new StringBuffer();
			} else if ("/logic/action".equals(absPath)) {
				element = actionLogicElement = new ActionLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("nextId"), atts.getValue("handler"),
						!readUIData ? classFactory : null);
			} else if ("/logic/action/property".equals(absPath)) {
				// A property with a value attribute is stored at once; without one, its name is
				// remembered and the body text is stored when the property element ends.
				String value = atts.getValue("value");
				if (actionLogicElement == null || value == null) {
					actionLogicElementPropName = atts.getValue("name");
					textBuffer = new StringBuffer();
				} else {
					actionLogicElement.getProperties().put(atts.getValue("name"), value);
				}
			} else if ("/logic/action/exceptionInfo".equals(absPath)) {
				String className = atts.getValue("className");
				if (EnUtility.isBlank(className)) {
					/* skip */
				} else {
					// Exception classes load through the classFactory when there is one, otherwise
					// through Class.forName; a missing class fails the whole parse as a
					// SAXException.
					Class clazz = classFactory != null ? classFactory.loadClass(className)
							: Class.forName(className);
					String nextId = atts.getValue("nextId");
					String desc = atts.getValue("desc");
					// The list collects entries until the enclosing action ends, and elementEnd
					// then hands it over and resets it.
					if (exceptionInfoList == null) {
						exceptionInfoList = new ArrayList<ExceptionInfo>();
					}
					exceptionInfoList.add(new ExceptionInfo(clazz, nextId, desc));
				}
			} else if ("/logic/include".equals(absPath)) {
				element = includeLogicElement = new IncludeLogicElement(atts
						.getValue("id"), atts.getValue("desc"),
						atts.getValue("nextId"), atts.getValue("path"));
			} else if ("/logic/include/property".equals(absPath)) {
				String value = atts.getValue("value");
				if (includeLogicElement == null || value == null) {
					includeLogicElementPropName = atts.getValue("name");
					textBuffer = new StringBuffer();
				} else {
					includeLogicElement.getProperties().put(atts.getValue("name"), value);
				}
			} else if ("/logic/exception".equals(absPath)) {
				String type = atts.getValue("type");
				element = exceptionHandlerElement = new ExceptionHandlerLogicElement(
						atts.getValue("id"), atts.getValue("desc"), atts
								.getValue("nextId"), type);
				// The element is always registered by id, but it goes into the handler table only
				// in non-UI mode with a factory and a non-blank type; a second handler for the
				// same class replaces the first.
				if (!readUIData && classFactory != null && !EnUtility.isBlank(type)) {
					Class c = classFactory.loadClass(atts.getValue("type"));
					exceptionHandlerMap.put(c, exceptionHandlerElement);
				}
			} else if ("/logic/error".equals(absPath)) {
				element = errorLogicElement = new ErrorLogicElement(atts
						.getValue("id"), atts.getValue("desc"), atts
						.getValue("codeVariable"));
			} else if ("/logic/error/code".equals(absPath)) {

				if (errorLogicElement != null) {
					// code stays set until its element ends, so nested message elements know which
					// error code they belong to.
					code = new ErrorLogicElement.Code();
					String c = atts.getValue("code");
					errorLogicElement.getCodeMap().put(c, code);
				}

			} else if ("/logic/error/code/message".equals(absPath)) {
				if (code != null) {
					String lang = atts.getValue("lang");
					String content = atts.getValue("content");
					// A message without lang becomes the default message; a message with lang is
					// stored under that language.
					if (lang == null)
						code.setMessage(content);
					else
						code.getMessageMap().put(lang, content);
				}
			} else if (readUIData
					&& "/logic/uiData".equals(absPath)) {
				textBuffer = new StringBuffer();
			}

			if (element != null) {
				if (element instanceof NextableLogicElement) {
					((NextableLogicElement) element).setNextIdVar(atts
						.getValue("nextIdVar"));
				}
				// Ids must be unique across all element kinds; the map accepts a null key, so a
				// second element without an id also fails here.
				if (modifyMap.containsKey(element.getId())) {
					throw new SAXException("Dup logic element id! - "
							+ element.getId());
				}
				modifyMap.put(element.getId(), element);
				// The previous element is linked only when its nextId is null, not when it is
				// blank: a code element "a" with no nextId followed by log "b" gets a.nextId =
				// "b".
				if (prevElement != null
						&& prevElement instanceof NextableLogicElement
						&& ((NextableLogicElement) prevElement).getNextId() == null) {
					((NextableLogicElement) prevElement).setNextId(element
							.getId());
				}
				prevElement = element;
			}
		} catch (SAXException e) {
			// Rethrown as is, so the duplicate-id message is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	/**
	 * XML CDATA 섹션 시작 시 호출 됨
	 */
	@Override
	public void startCDATA() throws SAXException {
		// Starting a CDATA section drops any whitespace buffered before it, so only the CDATA
		// content is kept.
		if (textBuffer != null)
			textBuffer.delete(0, textBuffer.length());
	}

	/**
	 * XML CDATA 섹션 끝 시 호출 됨
	 */
	@Override
	public void endCDATA() throws SAXException {
		if (textBuffer != null) {
			// The content moves to text and the buffer is dropped, so characters after the section
			// are no longer gathered; elementEnd checks text before textBuffer.
			text = textBuffer.toString();
			textBuffer = null;
		}
	}

	/**
	 * XML 텍스트 문자열 데이터 설정 시 호출 됨
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text is recorded only while some element has opened a buffer; all other character data
		// is discarded.
		if (textBuffer != null)
			textBuffer.append(new String(ch, start, length));
	}

	/**
	 * XML Element End 시 호출 됨
	 * 
	 * @param absPath
	 *            Element 의 절대 경로
	 * @param qName
	 *            Element 이름(에러 등을 위해 사용)
	 * @throws SAXException
	 *             파싱 중 예외 발생
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void elementEnd(String absPath, String qName) throws SAXException {
		try {
			if ("/logic/code".equals(absPath)) {
				if (lineProcLogicElement != null) {
					// Both text and textBuffer are cleared after use, so leftover content cannot
					// pass to the next element that reads them.
					if (text != null) {
						lineProcLogicElement.setExpression(text);
						text = null;
					} else if (textBuffer != null) {
						lineProcLogicElement
								.setExpression(textBuffer.toString());
						textBuffer = null;
					}
				}
				// The reference is cleared even when no text arrived, so later stray text cannot
				// reach this element.
				lineProcLogicElement = null;
			} else if ("/logic/log".equals(absPath)) {
				if (logLogicElement != null) {
					if (text != null) {
						logLogicElement.setExpression(text);
						text = null;
					} else if (textBuffer != null) {
						logLogicElement.setExpression(textBuffer.toString());
						textBuffer = null;
					}
				}
				logLogicElement = null;
			} else if ("/logic/condition".equals(absPath)) {
				// Clearing these temp fields makes the matching getters at the end of the class
				// return null once their element has closed.
				conditionChoiceLogicElement = null;
			} else if ("/logic/iterator".equals(absPath)) {
				iteratorLogicElement = null;
			} else if ("/logic/switch".equals(absPath)) {
				switchLogicElement = null;
			} else if ("/logic/action".equals(absPath)) {
				if (actionLogicElement != null) {
					// The collected exception infos become an array on the action; resetting the
					// list keeps them from carrying over to the next action.
					if (exceptionInfoList != null)
						actionLogicElement.setExceptionInfos(exceptionInfoList
								.toArray(new ExceptionInfo[exceptionInfoList
										.size()]));
					exceptionInfoList = null;
				}
				actionLogicElement = null;
			} else if ("/logic/action/property".equals(absPath)) {
				// The remembered name is not reset here, so it stays set until another property
				// element without a value sets it again.
				if (actionLogicElement != null && actionLogicElementPropName != null) {
					if (text != null) {
						actionLogicElement
								.getProperties().put(actionLogicElementPropName, text);
						text = null;
					} else if (textBuffer != null) {
						actionLogicElement
								.getProperties().put(actionLogicElementPropName,
									textBuffer.toString());
						textBuffer = null;
					}
				}
			} else if ("/logic/include".equals(absPath)) {
				includeLogicElement = null;
			} else if ("/logic/include/property".equals(absPath)) {
				if (includeLogicElement != null
						&& includeLogicElementPropName != null) {
					if (text != null) {
						includeLogicElement.getProperties()
								.put(includeLogicElementPropName, text);
						text = null;
					} else if (textBuffer != null) {
						includeLogicElement.getProperties()
								.put(includeLogicElementPropName, textBuffer.toString());
						textBuffer = null;
					}
				}
			} else if ("/logic/error".equals(absPath)) {
				errorLogicElement = null;
			} else if ("/logic/error/code".equals(absPath)) {
				// Clearing code makes message elements outside an error code element have no
				// effect.
				code = null;
			} else if (readUIData
					&& "/logic/uiData".equals(absPath)) {
				if (text != null) {
					uiDataText = text;
					text = null;
				} else if (textBuffer != null) {
					uiDataText = textBuffer.toString();
					textBuffer = null;
				}
			}
		} catch (Exception e) {
			// Every failure, SAXException included, is wrapped in a new SAXException.
			throw new SAXException(e);
		}
	}

	/**
	 * start 로직 엘리먼트를 반환
	 * 
	 * @return start 로직 엘리먼트
	 */
	public StartLogicElement getStartLogicElement() {
		// Null when the document has no start element.
		return startLogicElement;
	}

	/**
	 * 로직 엘리먼트 테이블을 반환
	 * 
	 * @return 로직 엘리먼트 테이블
	 */
	public Map<String, LogicElement> getElementMap() {
		// The live table in document order, including the start element; callers that change it
		// change the parser's result.
		return modifyMap;
	}

	/**
	 * exception 핸들러 테이블을 반환
	 * 
	 * @return exception 핸들러 테이블
	 */
	public Map<Class, ExceptionHandlerLogicElement> getExceptionHandlerMap() {
		// Empty when parsing for the UI or without a classFactory.
		return exceptionHandlerMap;
	}

	/**
	 * UI를 위한 테이블 데이터 문자열을 반환
	 * 
	 * @return UI를 위한 테이블 데이터 문자열
	 */
	public String getUiDataText() {
		// Null unless readUIData was set and a uiData element carried text.
		return uiDataText;
	}

	/**
	 * Non-null only while a condition element is open, because elementEnd clears it when the
	 * element closes.
	 */
	public ConditionLogicElement getConditionLogicElement() {
		return conditionChoiceLogicElement;
	}

	/**
	 * Non-null only while an iterator element is open, since elementEnd clears it when the element
	 * closes.
	 */
	public IteratorLogicElement getIteratorLogicElement() {
		return iteratorLogicElement;
	}
}
