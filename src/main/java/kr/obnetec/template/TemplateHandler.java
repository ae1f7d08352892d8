package kr.obnetec.template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import kr.obnetec.template.tag.AbstractTag;
import kr.obnetec.template.tag.DummyTag;
import kr.obnetec.template.tag.RangeTag;
import kr.obnetec.template.tag.TemplateToken;
import kr.obnetec.util.EnUtility;

public class TemplateHandler {
	static private final String DEFAULT_START_TAG = "<-";
	static private final String DEFAULT_END_TAG = "->";
	private String startTag = DEFAULT_START_TAG;
	private String endTag = DEFAULT_END_TAG;

	private int startTagLength = startTag.length();
	private int endTagLength = endTag.length();

	private TagFactory tagFactory;

	private Stack<AbstractTag> tagStack = new Stack<AbstractTag>();
	private String encoding;
	private String templateText;
	private String templatePath;
	private LinkedHashMap<String, String> templateProperties = new LinkedHashMap<String, String>();
	private long tooLongTime = 1000;

	private boolean parsed;

	/**
	 * 문자열을 템플릿 토큰으로 가져옵니다.
	 * <br>다른 리소스(http등)로 부터 템플릿을 구성할 때 사용합니다.
	 * @param template
	 * 태그 구역이 지정된 텍스트
	 * @param st : 시작 태그
	 * @param et : 종료 태그
	 * @throws TemplateException
	 */
	public TemplateHandler(String template, String st, String et) throws TemplateException {
		this.templateText = template;
		setStartTag(st);
		setEndTag(et);
		tagFactory = createTagFactory();
		parseTemplate();
	}

	/**
	 * tmplFile을 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * @param tmplFile : 템플릿 파일
	 * @param encoding : 템플릿의 encoding
	 * @throws TemplateException
	 */
	public TemplateHandler(File tmplFile, String encoding) throws TemplateException {
		this(null, tmplFile, encoding, DEFAULT_START_TAG, DEFAULT_END_TAG);
	}

	/**
	 * tmplFile을 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * @param caller : 템플릿 핸들러를 호출하는 호출자, 클래스 로더 사용에 필요합니다.
	 * @param tmplFile : 템플릿 파일
	 * @param encoding : 템플릿의 encoding
	 * @throws TemplateException
	 */
	public TemplateHandler(Object caller, File tmplFile, String encoding) throws TemplateException {
		this(caller, tmplFile, encoding, DEFAULT_START_TAG, DEFAULT_END_TAG);
	}

	/**
	 * tmplFile을 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * @param tmplFile : 템플릿 파일
	 * @param encoding : 템플릿의 encoding
	 * @param st : 시작 태그
	 * @param et : 종료 태그
	 * @throws TemplateException
	 */
	public TemplateHandler(File tmplFile, String encoding, String st, String et) throws TemplateException {
		this(null, tmplFile, encoding, st, et);
	}

	/**
	 * tmplFile을 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * @param caller : 템플릿 핸들러를 호출하는 호출자, 클래스 로더 사용에 필요합니다.
	 * @param tmplFile : 템플릿 파일
	 * @param encoding : 템플릿의 encoding
	 * @param st : 시작 태그
	 * @param et : 종료 태그
	 * @throws TemplateException
	 */
	public TemplateHandler(Object caller, File tmplFile, String encoding, String st, String et) throws TemplateException {
		FileInputStream fis = null;
		if(tmplFile == null)
			throw new TemplateException(Messages.getString("TemplateHandler.cannotFoundTmplPath"));

		try {
			if(!tmplFile.exists())
				throw new TemplateException(Messages.getString("TemplateHandler.cannotFoundTmpl", tmplFile.getAbsolutePath()));

			templatePath = tmplFile.getAbsolutePath();
			fis = new FileInputStream(tmplFile);
			init(caller, fis, encoding, st, et);
		}
		catch(TemplateException e) {
			throw e;
		}
		catch(Exception e) {
			throw new TemplateException(Messages.getString("TemplateHandler.unknownException"), e);
		}
		finally {
			if(fis != null)
			{
				try {
					fis.close();
				} catch (Exception e) {
					//nothing
				}
			}
		}
	}

	public TemplateHandler(Object caller, InputStream is, String encoding) throws TemplateException {
		this(caller, is, null, encoding, DEFAULT_START_TAG, DEFAULT_END_TAG);
	}

	public TemplateHandler(Object caller, InputStream is, String encoding, String st, String et) throws TemplateException {
		this(caller, is, null, encoding, st, et);
	}

	public TemplateHandler(Object caller, InputStream is, String path, String encoding, String st, String et) throws TemplateException {
		try {
			templatePath = path;
			init(caller, is, encoding, st, et);
		} catch(TemplateException e) {
			throw e;
		} catch(Exception e) {
			throw new TemplateException("Unknown exception!", e);
		}
	}

	/**
	 * tmplFile를 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * <br>tmplFile에는 위치를 = 로 표시하여 시작 폴더로 부터 파일의 이름을 하나의 문자열로 사용합니다.
	 * <br>사용예: /root/folder1/folder2/template.txt 라는 파일을 읽을 경우, tmplFile에는 다음과 같이 문자열을 만들어서 사용합니다.
	 * <br>tmplFile = "root/folder1/folder2/template.txt"
	 * @param tmplFile : 템플릿 파일명으로 파일이 위치한 폴더와 함께 표시합니다.
	 * @param encoding : 템플릿의 encoding
	 * @throws TemplateException
	 */
	public TemplateHandler(String tmplFile, String encoding) throws TemplateException {
		this(null, tmplFile, encoding, DEFAULT_START_TAG, DEFAULT_END_TAG);
	}

	/**
	 * tmplFile를 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * <br>tmplFile에는 위치를 = 로 표시하여 시작 폴더로 부터 파일의 이름을 하나의 문자열로 사용합니다.
	 * <br>사용예: /root/folder1/folder2/template.txt 라는 파일을 읽을 경우, tmplFile에는 다음과 같이 문자열을 만들어서 사용합니다.
	 * <br>tmplFile = "root/folder1/folder2/template.txt"
	 * @param caller : 템플릿 핸들러를 호출하는 호출자, 클래스 로더 사용에 필요합니다.
	 * @param tmplFile : 템플릿 파일명으로 파일이 위치한 폴더와 함께 표시합니다.
	 * @param encoding : 템플릿의 encoding
	 * @throws TemplateException
	 */
	public TemplateHandler(Object caller, String tmplFile, String encoding) throws TemplateException {
		this(caller, tmplFile, encoding, DEFAULT_START_TAG, DEFAULT_END_TAG);
	}

	/**
	 * tmplFile를 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * <br>tmplFile에는 위치를 = 로 표시하여 시작 폴더로 부터 파일의 이름을 하나의 문자열로 사용합니다.
	 * <br>사용예: /root/folder1/folder2/template.txt 라는 파일을 읽을 경우, tmplFile에는 다음과 같이 문자열을 만들어서 사용합니다.
	 * <br>tmplFile = "root/folder1/folder2/template.txt"
	 * @param tmplFile : 템플릿 파일명으로 파일이 위치한 폴더와 함께 표시합니다.
	 * @param encoding : 템플릿의 encoding
	 * @param st : 시작 태그
	 * @param et : 종료 태그
	 * @throws TemplateException
	 */
	public TemplateHandler(String tmplFile, String encoding, String st, String et) throws TemplateException {
		this(null, tmplFile, encoding, st, et);
	}

	/**
	 * tmplFile를 템플릿 파일로한 템플릿 핸들러를 가져옵니다.
	 * <br>tmplFile에는 위치를 = 로 표시하여 시작 폴더로 부터 파일의 이름을 하나의 문자열로 사용합니다.
	 * <br>사용예: /root/folder1/folder2/template.txt 라는 파일을 읽을 경우, tmplFile에는 다음과 같이 문자열을 만들어서 사용합니다.
	 * <br>tmplFile = "root/folder1/folder2/template.txt"
	 * @param caller : 템플릿 핸들러를 호출하는 호출자, 클래스 로더 사용에 필요합니다.
	 * @param tmplFile : 템플릿 파일명으로 파일이 위치한 폴더와 함께 표시합니다.
	 * @param encoding : 템플릿의 encoding
	 * @param st : 시작 태그
	 * @param et : 종료 태그
	 * @throws TemplateException
	 */
	public TemplateHandler(Object caller, String tmplFile, String encoding, String st, String et) throws TemplateException {
		if(EnUtility.isBlank(tmplFile))
			throw new TemplateException(Messages.getString("TemplateHandler.1"));

		// Loader order: thread context, then the caller's class, then this class, then system. The
		// name is a resource path relative to the loader root.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if(classLoader == null && caller != null)
			classLoader = caller.getClass().getClassLoader();
		if(classLoader == null)
			classLoader = TemplateHandler.class.getClassLoader();
		if(classLoader == null)
			classLoader = ClassLoader.getSystemClassLoader();

		InputStream is = null;
		try {
			is = classLoader.getResourceAsStream(tmplFile);
			if(is == null)
				throw new TemplateException("Cannot found template! - " + tmplFile);

			init(caller, is, encoding, st, et);
		}
		catch(TemplateException e) {
			throw e;
		}
		catch(Exception e) {
			throw new TemplateException("Unknown exception!", e);
		}
		finally {
			if(is != null)
			{
				try {
					is.close();
				} catch (Exception e) {
					//nothing
				}
			}
		}
	}

	/**
	 * Reads the template text and parses it, as the String constructor does.
	 */
	private void init(Object caller, InputStream is, String encoding, String st,String et) throws TemplateException {
		setStartTag(st);
		setEndTag(et);
		setEncoding(encoding);
		tagFactory = createTagFactory();

		try {
			// The stream is read until read returns -1.
			byte[] data = is.readAllBytes();
			// A blank encoding decodes with the platform default charset.
			if(EnUtility.isBlank(encoding))
				templateText = new String(data);
			else
				templateText = new String(data, encoding);
		} catch (IOException e) {
			throw new TemplateException("IO exception!", e);
		}
		parseTemplate();
	}

	/**
	 * 템플릿을 파싱하는 메서드
	 * 주의: 파싱이 중지되면 내용은 복구되지 않습니다.
	 * @throws TemplateException
	 */
	public synchronized void parseTemplate() throws TemplateException {
		// Clears earlier results so the template can be parsed again. On failure the stack keeps
		// whatever was built, and parsed stays unchanged.
		tagStack.clear();
		templateProperties.clear();
		try {
			TemplateToken[] tokens = parseToken(templateText, templatePath);
			parseTag(tokens);
			// Anything left on the top-level stack must be closed and allowed at top level.
			for(int i = 0;i < tagStack.size();i++) {
				AbstractTag tag = tagStack.get(i);
				if(tag instanceof RangeTag) {
					if(((RangeTag)tag).isOpen())
						throw new TemplateException("Open tag found!", tag);
				}
				if(!tag.isTopLevel())
					throw new TemplateException("invalid tag position!", tag);
			}
			parsed = true;
		}
		catch(TemplateException e) {
			throw e;
		}
	}

	/**
	 * 핸들러를 생성할 때TagFactory를 생성하기 위하여 호출합니다.
	 * 사용자의 태그를 핸들러에 적용하려면 이를 위한 TagFactory을 생성하여 반환하도록 핸들러를 수정해야 합니다.
	 * 불량 사용자 로직은 엔진에 문제가 될 수 있습니다. 따라서 이 기능 사용에 주의하시기 바랍니다.
	 * @return
	 * @throws TemplateException
	 */
	protected TagFactory createTagFactory() throws TemplateException {
		return new TagFactory();
	}

	/**
	 * 템플릿 처리중 변환된 속성을 가져옵니다.
	 * @return
	 */
	public Map<String, String> getTemplateProperties() {
		// Returns the live map, which parseTemplate() clears.
		return templateProperties;
	}

	/**
	 * text를 파싱하는 메서드, 파싱된 토큰을 반환합니다.
	 * <br/>내부알고리즘:
	 * <br/>1. 알고리즘은 한번에 태그 전후 문자열과, 태그 문자열의 세가지 영역으로 구함 (TemplateToken)
	 * <br/>2. TemplateToken의 내용중 대상이 되는 줄바꿈 문자열을 제거함 (tokenModity(ArrayList))
	 * @param text 입력 문자열
	 * @param tmplFileName 입력 문자열이 파일일 때 파일명, 파일이 아닐 때에는 null로 호출
	 * @return 2번에서 처리된 토큰 목록
	 * @throws TemplateException
	 */
	public TemplateToken[] parseToken(String text, String tmplFileName) throws TemplateException {
		ArrayList<TemplateToken> tokenList = new ArrayList<TemplateToken>();
		int fromIndex = 0;
		int startIndex = -1;
		int endIndex = -1;

		String str = null;
		while((startIndex = text.indexOf(startTag, fromIndex)) != -1) {
			// 시작 태그 앞의 문자열 생성
			if(fromIndex != startIndex) {
				str = text.substring(fromIndex, startIndex);
				int[] pos = new int[2];
				EnUtility.getOffsetCoordinate(text, fromIndex, pos);
				addStrToken(tokenList, new TemplateToken(str, 'S', tmplFileName, pos[1], pos[0]));
			}
			// A start tag with no end tag after it becomes literal text, and scanning resumes
			// right after it.
			if((endIndex = text.indexOf(endTag, startIndex + startTagLength)) == -1) {
				// 닫는 태그가 없는 경우
				int[] pos = new int[2];
				EnUtility.getOffsetCoordinate(text, startIndex, pos);
				addStrToken(tokenList, new TemplateToken(text.substring(startIndex, startIndex + startTagLength), 'S', tmplFileName, pos[1], pos[0]));
				fromIndex = startIndex + startTagLength;
				continue;
			}
			else {
				int tempStartIndex = text.indexOf(startTag, startIndex + startTagLength);
				// If another start tag comes before the end tag, only the outer start tag becomes
				// text. The inner one is tried as the start of the tag.
				if(tempStartIndex == -1 || tempStartIndex >= endIndex) {
					// 태그의 시작과 끝을 제대로 찾은 경우
					if(startIndex + startTagLength != endIndex) {
						// 태그 문자열을 찾은 경우
						str = text.substring(startIndex + startTagLength, endIndex);
						int[] pos = new int[2];
						EnUtility.getOffsetCoordinate(text, startIndex, pos);
						TemplateToken tToken = new TemplateToken(str, 'T', tmplFileName, pos[1], pos[0]);
						tokenList.add(tToken);
					} else {
						// 태그를 포함하지 않는 텍스트열인 경우
						int[] pos = new int[2];
						EnUtility.getOffsetCoordinate(text, startIndex, pos);
						// "<-->" has no tag name, so it is kept as literal text.
						addStrToken(tokenList, new TemplateToken(startTag + endTag, 'S', tmplFileName, pos[1], pos[0]));
					}
					fromIndex = endIndex + endTagLength;
				} else {
					// 태그의 시작과 끝을 제대로 찾지 못한 경우
					int[] pos = new int[2];
					EnUtility.getOffsetCoordinate(text, startIndex, pos);
					addStrToken(tokenList, new TemplateToken(text.substring(startIndex, startIndex + startTagLength), 'S', tmplFileName, pos[1], pos[0]));
					fromIndex = startIndex + startTagLength;
				}
			}
		}
		if(fromIndex < text.length()) {
			str = text.substring(fromIndex);
			// 마지막 태그 뒤의 문자열 생성
			if(fromIndex != text.length()) {
				int[] pos = new int[2];
				EnUtility.getOffsetCoordinate(text, fromIndex, pos);
				addStrToken(tokenList, new TemplateToken(str, 'S', tmplFileName, pos[1], pos[0]));
			}
		}
		TemplateToken[] tokens = tokenModity(tokenList);

		return tokens;
	}

	/**
	 * Finds the edge of a whitespace-only line end. Direction 1 returns the index of the first
	 * '\n', and direction -1 returns the index after the last '\n'. Either returns -1 when
	 * non-whitespace comes first, and -100 for any other direction. Examples: ("  \nabc", 1) gives
	 * 2 and ("abc\n  ", -1) gives 4.
	 */
	static private int findCRLF(String str, int direction) {
		if(str == null || str.length() == 0)
			return 0;

		char[] chs = str.toCharArray();
		int sIdx = 0;
		int eIdx = 0;
		if(direction == 1) {
			sIdx = 0;
			eIdx = chs.length - 1;
		} else if(direction == -1) {
			sIdx = chs.length - 1;
			eIdx = 0;
		} else {
			return -100;
		}
		int i = sIdx;
		for(;;) {
			if(direction == 1 && i > eIdx) {
				break;
			} else if(direction == -1 && i < eIdx) {
				break;
			}
			if(chs[i] == '\r') {
				i += direction;
				continue;
			}
			if(chs[i] == '\n') {
				if(direction == 1) {
					return i;
				} else if(direction == -1) {
					return i + 1;
				}
				break;
			}
			if(!Character.isWhitespace(chs[i])) {
				return -1;
			}
			i += direction;
		}
		// All whitespace with no '\n': forward gives length - 1, backward gives 0.
		return i - direction;
	}

	/**
	 * Gives text around control tags the same line layout as if the tag line were absent. A
	 * control tag alone on its line loses the indentation before it and the whitespace through the
	 * newline after it. Example: "x\n  " + tag + "  \ny" leaves "x\n" + tag + "y".
	 */
	private TemplateToken[] tokenModity(ArrayList<TemplateToken> tokens) {
		int preIdx = 0;
		int postIdx = -1;
		int tokenSize = tokens.size();
		if(tokenSize > 1) {
			for(int i = 0;i < tokenSize;i++) {
				TemplateToken token = tokens.get(i);
				if(token.type == 'T') {
					AbstractTag tag = null;
					// A tag instance is built here only to ask isControl(). Tokens that fail to
					// build are left untouched here, and tokenToTag reports them later.
					try {
						Iterator<?> iter = EnUtility.getStringTokens(token.text.toString(), ',');
						if(!iter.hasNext())
							throw new TemplateException("Cannot found tag name! - " + token);
						tag = makeTagInstance(iter);
						if(!tag.isControl())
							continue;
					} catch(Exception e) {
						continue;
					}

					TemplateToken preToken = null;
					TemplateToken postToken = null;
					// preIdx and postIdx are declared outside the loop and reset for each control
					// tag. A tag at either end of the list treats the missing side as a line edge.
					preIdx = 0;
					postIdx = 0;
					if(i == 0) {
						// 첫 토큰인 경우
						postToken = tokens.get(i + 1);
					}
					else if(i == tokenSize - 1) {
						// 마지막 토큰인 경우
						preToken = tokens.get(i - 1);
					}
					else {
						preToken = tokens.get(i - 1);
						postToken = tokens.get(i + 1);
					}
					if(preToken != null) {
						// A text token lying on the tag's own line keeps its text, so inline tags
						// do not swallow spacing. A token starting with the '\n' that ends the line
						// before gets that later line with column 0, so it does not count.
						if(preToken.line == token.line && preToken.column > 0) {
							preIdx = -1;
						}
						else {
							preIdx = findCRLF(preToken.text.toString(), -1);
						}
					}
					if(postToken != null) {
						postIdx = findCRLF(postToken.text.toString(), 1);
					}
					if(preIdx != -1 && postIdx != -1) {
						int preEndIdx = -1;
						int postEndIdx = -1;
						if(preToken != null) {
							preEndIdx = preToken.text.length();
						}
						if(postToken != null) {
							postEndIdx = postIdx + 1;
						}
						if(preToken != null && preEndIdx - preIdx > 0) {
							preToken.text.delete(preIdx, preEndIdx);
						}
						if(postToken != null && postEndIdx - postIdx > 0) {
							postToken.text.delete(0, postEndIdx);
						}
					}
				}
			}
		}
		// 비어 있는 문자열 토큰 제거
		int i = 0;
		while(i < tokens.size()) {
			TemplateToken token = tokens.get(i);
			if(token.type != 'T' && token.text.length() == 0) {
				tokens.remove(i);
			} else {
				i++;
			}
		}
		return tokens.toArray(new TemplateToken[0]);
	}

	/**
	 * Merges runs of text tokens into one token, so each tag is between at most one text token on
	 * either side.
	 */
	private void addStrToken(ArrayList<TemplateToken> list, TemplateToken token) {
		if(list.isEmpty()) {
			list.add(token);
		} else {
			TemplateToken lastToken = list.get(list.size() - 1);
			if(lastToken.type == 'S') {
				lastToken.text.append(token.text.toString());
			}
			else {
				list.add(token);
			}
		}
	}

	/**
	 * 파싱된 토큰을 처리하여 태그열을 만드는 메서드
	 * @param tokens 토큰열
	 */
	public void parseTag(TemplateToken[] tokens) throws TemplateException {
		// Each text token becomes a DummyTag. A following tag absorbs the pending dummies, so text
		// before a tag travels in its preText.
		for(int i = 0;i < tokens.length;i++) {
			if(tokens[i].type != 'S') {
				AbstractTag tag = tokenToTag(tokens[i]);
				/**
				 * 문자열 토큰 합치기 작업
				 */
				while(!tagStack.isEmpty()) {
					AbstractTag preTag = tagStack.peek();
					if(preTag instanceof DummyTag) {
						tag.preText.insert(0, preTag.preText.toString());
						tagStack.pop();
					} else {
						break;
					}
				}
				// Child tags are not pushed. findParentTag moves them and their siblings under the
				// parent, and an end tag closes that parent.
				if(tag.isChildTag()) {
					AbstractTag parentTag = findParentTag(tagStack, tag);
					if(tag.isEndTag() && parentTag instanceof RangeTag) {
						((RangeTag)parentTag).close();
					}
				} else {
					if(tag instanceof RangeTag) {
						((RangeTag)tag).open();
					}
					tagStack.push(tag);
				}
			} else {
				DummyTag tag = new DummyTag();
				tag.preText.append(tokens[i].text.toString());
				tag.token = tokens[i];
				tagStack.push(tag);
			}
		}
	}

	/**
	 * Without ':' a known name gives a tag with an empty name. An unknown name gives the factory's
	 * default tag named by the text. "type:name" selects the type by the prefix and may return
	 * null.
	 */
	protected AbstractTag makeTagInstance(Iterator<?> tokenStrIter) throws TemplateException {
		String str = ((String)tokenStrIter.next()).trim();
		try {
			AbstractTag tag = null;

			// 하위클래스를 지정했는지 여부 확인
			int idx = str.indexOf(':');
			if(idx == -1) {
				// 일반 확인
				tag = tagFactory.getTagObject(str);
				if(tag != null) {
					tag.name = "";
				} else {
					tag = tagFactory.getTagObject(null);
					tag.name = str;
				}
			}
			else {
				tag = tagFactory.getTagObject(str.substring(0, idx));
				if(tag != null)
					tag.name = str.substring(idx + 1);
			}

			return tag;
		} catch(TemplateException e) {
			throw e;
		} catch(Exception e) {
			throw new TemplateException("Cannot create tag! - " + str, e);
		}
	}

	/**
	 * 토큰을 태그로 변환
	 * @param token
	 * @return
	 * @throws TemplateException : 여타 예외
	 * @throws TemplateException : 멀티플 태그 에러
	 */
	private AbstractTag tokenToTag(TemplateToken token) throws TemplateException {
		String tokenStr = token.text.toString();
		Iterator<?> iter = EnUtility.getStringTokens(tokenStr, ',');
		if(!iter.hasNext())
			throw new TemplateException("Tag name is null! - " + token);
		AbstractTag tag = makeTagInstance(iter);

		if(tag == null)
			throw new TemplateException("Undefind tag! - " + tokenStr);

		// Remaining comma parts are name=value properties, trimmed on both sides.
		while(iter.hasNext()) {
			String str = (String)iter.next();
			str = str.trim();
			if(str == null)
				continue;
			String[] propsValue = EnUtility.getNameValue(str, '=');
			tag.props.put(propsValue[0].trim(), propsValue[1].trim());
		}
		// Handler and token are set before tagParsed, so parsed() can read them.
		tag.tHandler = this;
		tag.token = token;
		tagParsed(tag);
		return tag;
	}

	protected void tagParsed(AbstractTag tag) throws TemplateException {
		tag.parsed();
	}

	/**
	 * Pops tags above the parent into one group in original order, ends it with the child, and
	 * adds the group to the parent's childTags. Reaching an open range tag that is not the parent
	 * is an error.
	 */
	private AbstractTag findParentTag(Stack<AbstractTag> stack, AbstractTag tag) throws TemplateException {
		AbstractTag parentTag = null;
		ArrayList<AbstractTag> tempChild = new ArrayList<AbstractTag>();
		while(!stack.isEmpty()) {
			AbstractTag temp = stack.peek();
			if(tag.isParentTag(temp)) {
				// 부모 객체를 찾는 부분, 부모 객체를 찾으면 멈춤
				if((temp instanceof RangeTag)) {
					if(((RangeTag)temp).isOpen()) {
						parentTag = temp;
						break;
					}
				} else {
					// 부모는 쓰래기 태그도 될수 있는데 이 때는 닫힌 태그를 찾을수 없음
					parentTag = temp;
					break;
				}
			}
			if(temp instanceof RangeTag) {
				if(((RangeTag)temp).isOpen())
					throw new TemplateException("Open tag found! - " + temp);
			}
			tempChild.add(0, temp);
			stack.pop();
		}
		tempChild.add(tag);
		// A parent that is not a RangeTag is rejected as well, as is an empty stack.
		if(parentTag != null && parentTag instanceof RangeTag) {
			((RangeTag)parentTag).childTags.add(tempChild);
		} else
			throw new TemplateException("Cannot found parent! - " + tag);
		return parentTag;
	}

	public String makeResultString(Map<?, ?> dataMap) throws TemplateException, UnsupportedEncodingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		makeResult(baos, dataMap);
		// Decodes with the same encoding used to write the bytes.
		if(EnUtility.isBlank(encoding))
			return new String(baos.toByteArray());
		else
			return new String(baos.toByteArray(), encoding);
	}

	protected void makeResult(OutputStream os, Map<?, ?> dataMap, TemplateContext context) throws TemplateException, UnsupportedEncodingException {
		TemplateData internalMap = new TemplateData(dataMap, context);

		// templateProperties is copied in after dataMap is wrapped.
		internalMap.putAll(templateProperties);

		PrintWriter out = EnUtility.isBlank(encoding) ? new PrintWriter(new OutputStreamWriter(os)) : new PrintWriter(new OutputStreamWriter(os, encoding));
		for(int i = 0;i < tagStack.size();i++) {
			AbstractTag tag = tagStack.get(i);

			tag.printTag(out, internalMap);

			// A tag that sets the return flag stops output of all later top-level tags.
			if(context.isReturnFlag()) {
				break;
			}
		}

		// Flush is needed because the writer buffers. The writer is not closed, so the caller's
		// stream stays open.
		out.flush();
	}

	public void makeResult(OutputStream os, Map<?, ?> dataMap) throws TemplateException, UnsupportedEncodingException {
		makeResult(os, dataMap, new TemplateContext(this));
	}

	public String getTemplateText() {
		return templateText;
	}

	public long getTooLongTime() {
		return tooLongTime;
	}

	public void setTooLongTime(long tooLongTime) {
		this.tooLongTime = tooLongTime;
	}

	public String getEndTag() {
		return endTag;
	}

	public String getStartTag() {
		return startTag;
	}

	public boolean isParsed() {
		return parsed;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setStartTag(String startTag) {
		this.startTag = startTag;
		// Keeps the cached length in step. A null tag gives length 0.
		this.startTagLength = startTag == null ? 0 : startTag.length();
	}

	public void setEndTag(String endTag) {
		this.endTag = endTag;
		this.endTagLength = endTag == null ? 0 : endTag.length();
	}
}
