package kr.obnetec.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.obnetec.common.Value;
import kr.obnetec.common.ValueList;
import kr.obnetec.common.ValueMap;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.expression.FlatMap;
import kr.obnetec.expression.JavaKeyWordTable;
import kr.obnetec.google.gson.Gson;
import kr.obnetec.log.ILogger;
import kr.obnetec.packet.format.DataFormatElement;
import kr.obnetec.packet.format.FormatElement;
import kr.obnetec.packet.format.GroupFormatElement;
import kr.obnetec.packet.format.MapFormatElement;
import kr.obnetec.packet.format.RootFormatElement;
import kr.obnetec.packet.format.TagFormatElement;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.parse.ParseUtility;
import kr.obnetec.util.parse.Token;
import kr.obnetec.util.parse.Tokenizer;
import kr.obnetec.xml.EnSAXParser;
import kr.obnetec.xml.XMLUtility;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 입력받은 Map객체를 이용하여 변환된 Map객체나 변환된 배열을 출력한다.
 */
public class Transformer extends PacketProcessor {

    /**
     * Transformation 정의 xml파일 확장자
     */
    public final static String SUFFIX = ".trs";

    /**
     * 전송 헤더에 해당하는 변수명의 기본 값.
     */
    public final static String HEADER_VAR_NAME = "header";

    /**
     * 매핑 설정 없이 source와 target의 동일한 경로끼리 자동 매핑을 수행할지 여부.
     */
    protected boolean autoMapping;

    /**
     * Transformation 버전.
     */
    protected String version;

    /**
     * 입력 전문 정의 xml 파일 경로.
     */
    protected String sourcePath;

    /**
     * source 전문의 데이터 레이아웃(content)을 기준으로 할지 여부.
     */
    protected boolean sourceIsContent;

    /**
     * 출력 전문 정의 xml 파일 경로.
     */
    protected String targetPath;

    /**
     * mappingTable의 key 목록.
     */
    protected String[] mappingTableKeys;

    /**
     * [{@link kr.obnetec.packet.Transformer.Mapping}]. target path별 Mapping 테이블.
     */
    protected Map<String, Mapping> mappings;

    /**
     * [{@link kr.obnetec.packet.Transformer.Mapping}]. 전문 변환 설정 테이블. Key는 매핑에서 사용하는 변수명(source path).
     * 하나의 변수로 여러 매핑이 가능하다.
     */
    protected Map<String, Mapping[]> mappingTable;

    /**
     * [{@link kr.obnetec.packet.Transformer.Mapping}]. autoMapping 정보 테이블. Key는 source와 target에 공통인 path.
     */
    protected Map<String, Mapping[]> autoMappingTable;

    /**
     * [{@link kr.obnetec.packet.Transformer.Mapping}]. 변수명 설정 없는 mapping 목록.
     */
    protected Mapping[] constMappings;

    /**
     * transform에 대한 설명.
     */
    protected String description;

    /**
     * 전송 헤더 정보를 담은 변수명.
     */
    protected String headerVarName = HEADER_VAR_NAME;

    /**
     * 입력 전문의 Packet Handler.
     */
    protected PacketHandler sourcePackethandler;

    /**
     * 출력 전문의 Packet Handler.
     */
    protected PacketHandler targetPacketHandler;

    /**
     * 출력 전문의 Data Layout
     */
    protected RootFormatElement targetDataRoot;

    /**
     * 입력 전문의 Data Layout.
     */
    protected RootFormatElement sourceDataRoot;

    /**
     * 전송 헤더 정보 테이블.
     */
    private HeaderInfo[] headerInfos;

    /**
     * 기본 생성자.
     */
    public Transformer() {

    }

    /**
     * 인자있는 생성자.
     * @param resourceLocator 변환 xml 정보를 읽어올 경로로 참조할 객체.
     */
    public Transformer(Object resourceLocator) {
        super(resourceLocator);
    }

    /**
     * 인자있는 생성자.
     * @param path 변환 xml 정보 읽어올 경로.
     * @throws SAXException SAXException.
     * @throws IOException IOException.
     */
    public Transformer(String path) throws SAXException, IOException {
        this(null, path);
    }

    /**
     * 인자있는 생성자.
     * @param resourceLocator 변환 xml 정보를 읽어올 경로로 참조할 객체.
     * @param path 변환 xml 정보 읽어올 경로.
     * @throws SAXException SAXException.
     * @throws IOException IOException
     */
    public Transformer(Object resourceLocator, String path) throws SAXException, IOException {
        // The path constructors parse right away; the locator-only constructor leaves parsing to a
        // later call.
        super(resourceLocator, path);
        reset(path);
    }

    /**
     * 변환 xml 정보 reset.
     * @param path 변환 xml 정보 읽어올 경로.
     * @throws SAXException SAXException.
     * @throws IOException IOException.
     */
    protected void reset(String path) throws SAXException, IOException {
        // A null xml makes parseFromString load the definition from path.
        this.documentPath = path;
        parseFromString(path, null);
    }

    /**
     * 전송 헤더 정보 보관용 클래스
     */
    private static class HeaderInfo {

        /**
         * 변수 명.
         */
        private String name;

        /**
         * 변수 타입.
         */
        private String type;

        /**
         * 객체 생성.
         * @param name 변수 명.
         * @param type 변수 타입.
         */
        private HeaderInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        /**
         * 변수 타입 값에 따른 Java 클래스 정보 반환.
         * @return 변수 타입 값에 따른 Java 클래스 정보.
         */
        private Class getTypeClass() {
            // A missing type is treated as "string".
            return FormatElement.getTypeClass(type == null ? "string" : type);
        }
    }

    /**
     * mapping들을 담아두기 위한 임시 클래스
     */
    private class MappingTemp {

        /**
         * 결과 path.
         */
        private String target;

        /**
         * target이 그룹인지여부
         */
        private boolean targetIsGroup;

        /**
         * source 표현식.
         */
        private String source;

        /**
         * 조건 표현식.
         */
        private String condition;

        /**
         * index 표현식들.
         */
        private List<String> indexes;

        /**
         * 정의 읽기 완료 후 source 표현식 줄마다 Mapping을 만들어 목록에 추가.
         * @param list [Mapping].
         * @throws SAXException Mapping 객체 생성 실패 시 발생.
         */
        private void parseDone(List<Mapping> list) throws SAXException {
            // Each ';'-separated statement becomes its own Mapping sharing target, indexes and
            // condition, so one target can be fed from several sources. Blank statements, such as
            // after a trailing ';', are skipped.
            if (!EnUtility.isBlank(source)) {
                String[] lines = ExpressionResolver.getExpressionTexts(source, ';', JavaKeyWordTable.INSTANCE);
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (EnUtility.isBlank(line)) {
                        continue;
                    }
                    list.add(makeMapping(line));
                }
            } else {
                // A blank source still yields exactly one Mapping, with empty source text.
                list.add(makeMapping(""));
            }
        }

        /**
         * mapping 생성.
         * @param source result로 참조될 source path.
         * @return [Mapping].
         * @throws SAXException Mapping 객체 생성 실패 시 발생.
         */
        private Mapping makeMapping(String source) throws SAXException {
            // Order matters: source, then indexes, then condition, and parseDone last, so that
            // variableNames covers variables from all three. addIndexExpression relies on
            // targetVarNames, which the constructor sets.
            Mapping m = new Mapping(target, targetIsGroup);
            try {
                m.setSource(source);
            } catch (Exception e) {
                throw new SAXException(Messages.getString("Transformer.srcParseFail", source), e);
            }
            if (indexes != null) {
                for (int j = 0; j < indexes.size(); j++) {
                    String indexStr = indexes.get(j);
                    try {
                        m.addIndexExpression(indexStr);
                    } catch (Exception e) {
                        throw new SAXException(Messages.getString("Transformer.indexExpParseFail", indexStr), e);
                    }
                }
            }
            if (!EnUtility.isBlank(condition)) {
                try {
                    m.setCondition(condition);
                } catch (Exception e) {
                    throw new SAXException(Messages.getString("Transformer.conditionParseFail", condition), e);
                }
            }
            m.parseDone();
            return m;
        }
    }

    /**
     * 전송 전문 정의 문자열을 이용하여 장보 설정.
     * @param path 설정 정보 읽어올 경로.
     * @param xml 전송 전문 정의 문자열.
     * @throws SAXException XML 형식이 비정상, 또는 이상이 있는 경우.
     * @throws IOException 입출력 오류.
     * @see kr.obnetec.packet.PacketProcessor#parseFromString(java.lang.String, java.lang.String)
     * @see kr.obnetec.packet.PacketHandler#parseFromString(String, String)
     */
    @Override
    public void parseFromString(final String path, String xml) throws SAXException, IOException {
        // Without xml text the definition is read from path. A missing resource is an error, but
        // blank content returns and leaves the current state untouched.
        if (EnUtility.isBlank(xml)) {
            byte[] data = getContents(path);
            if (data == null) {
                throw new IOException(Messages.getString("Transformer.cannotReadXml", path));
            }
            xml = XMLUtility.toString(data);
        }
        if (EnUtility.isBlank(xml)) {
            return;
        }
        InputSource xmlSource = new InputSource(new StringReader(xml));
        EnSAXParser parser = new EnSAXParser(xmlSource) {

            // 임시로 mapping 목록을 가지고 있는 변수.
            List<Mapping> list;

            // 텍스트 읽기 변수.
            StringBuffer textBuffer;

            // 임시로 MappingTemp를 가지고 있는 변수.
            MappingTemp mapping;

            // 임시로 헤더 정보를 가지고 있는 변수.
            List<HeaderInfo> plist;

            /**
             * xml 파싱을 시작 태그를 만났을 때
             * @param path 현재 path.
             * @param qName 요소 명.
             * @param attributes 요소 Attributes.
             * @throws SAXException 요소 Attributes에 이상이 있을 경우.
             * @see kr.obnetec.xml.EnSAXParser#elementStart(String, String, Attributes)
             */
            protected void elementStart(String path, String qName, Attributes attributes) throws SAXException {
                super.elementStart(path, qName, attributes);
                // A blank headerVarName falls back to "header".
                if ("/transform".equals(path)) {
                    autoMapping = "true".equals(attributes.getValue("autoMapping"));
                    version = attributes.getValue("version");
                    headerVarName = attributes.getValue("headerVarName");
                    if (EnUtility.isBlank(headerVarName)) {
                        headerVarName = HEADER_VAR_NAME;
                    }
                } else if ("/transform/source".equals(path)) {
                    // content="true" takes the handler's data layout as source root, otherwise its
                    // full format element. This root decides how Listener resolves source paths.
                    sourcePath = attributes.getValue("path");
                    sourceIsContent = "true".equals(attributes.getValue("content"));
                    if (!EnUtility.isBlank(sourcePath)) {
                        try {
                            sourcePackethandler = makePacketHandler(sourcePath);
                            if (sourcePackethandler != null) {
                                if (sourceIsContent) {
                                    sourceDataRoot = sourcePackethandler.getDataFormatLayout();
                                } else {
                                    sourceDataRoot = sourcePackethandler.getFormatElement();
                                }
                            }
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (SAXException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new SAXException(Messages.getString("Transformer.sourcePacketParseError", sourcePath), e);
                        }
                    }
                } else if ("/transform/target".equals(path)) {
                    targetPath = attributes.getValue("path");
                    if (!EnUtility.isBlank(targetPath)) {
                        try {
                            targetPacketHandler = makePacketHandler(targetPath);
                            // The target side always uses the data layout.
                            targetDataRoot = targetPacketHandler.getDataFormatLayout();
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (SAXException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new SAXException(Messages.getString("Transformer.targetPacketParseError", targetPath), e);
                        }
                    }
                } else if ("/transform/headerInfos".equals(path)) {
                    plist = new ArrayList<HeaderInfo>();
                } else if ("/transform/headerInfos/headerInfo".equals(path)) {
                    if (plist != null) {
                        HeaderInfo pInfo = new HeaderInfo(attributes.getValue("name"), attributes.getValue("type"));
                        plist.add(pInfo);
                    }
                } else if ("/transform/mappings".equals(path)) {
                    list = new ArrayList<Mapping>();
                } else if ("/transform/mappings/mapping".equals(path)) {
                    // A mapping without a target attribute is ignored together with its children,
                    // because mapping stays null.
                    String target = attributes.getValue("target");
                    if (target != null) {
                        mapping = new MappingTemp();
                        mapping.target = target;
                        // targetIsGroup is true only when every segment resolves to a tag element
                        // in the target layout. This needs the target element to come before
                        // mappings in the definition; otherwise targetDataRoot is still null and
                        // every mapping stays non-group.
                        if (targetDataRoot != null) {
                            TagFormatElement p = targetDataRoot;
                            String[] tokens = EnUtility.splitString(target, '.');
                            for (int i = 0; i < tokens.length; i++) {
                                if (p == null) {
                                    break;
                                }
                                FormatElement fe = p.findChild(tokens[i]);
                                if (fe instanceof TagFormatElement) {
                                    p = (TagFormatElement) fe;
                                } else {
                                    p = null;
                                }
                            }
                            mapping.targetIsGroup = p != null;
                        }
                    }
                } else if ("/transform/mappings/mapping/index".equals(path)) {
                    // Text is collected only inside index, value, condition and description.
                    // characters() drops other text because textBuffer is null there.
                    textBuffer = new StringBuffer();
                } else if ("/transform/mappings/mapping/value".equals(path)) {
                    textBuffer = new StringBuffer();
                } else if ("/transform/mappings/mapping/condition".equals(path)) {
                    textBuffer = new StringBuffer();
                } else if ("/transform/description".equals(path)) {
                    textBuffer = new StringBuffer();
                }
            }

            /**
             * xml 파싱을 끝 태그를 만났을 때
             * @param path 현재 path.
             * @param qName 요소 명.
             * @throws SAXException 필수 설정 값이 없는 경우.
             * @see kr.obnetec.xml.EnSAXParser#elementEnd(String, String)
             */
            protected void elementEnd(String path, String qName) throws SAXException {
                // An empty headerInfos element leaves the previous header table in place.
                if ("/transform/headerInfos".equals(path)) {
                    if (plist != null && !plist.isEmpty()) {
                        headerInfos = plist.toArray(new HeaderInfo[plist.size()]);
                    }
                } else if ("/transform/mappings".equals(path)) {
                    // mappings keeps one Mapping per target path, and a later one with the same
                    // target replaces it; groupMapping uses it to fill missing fields.
                    // mappingTable lists each mapping under every variable it reads, so one source
                    // path can drive several mappings, and a mapping that reads two variables
                    // appears under both. Mappings with no variables go to constMappings.
                    mappings = new LinkedHashMap<String, Mapping>();
                    ArrayList<Mapping> cList = new ArrayList<Mapping>();
                    Map<String, List<Mapping>> table = new LinkedHashMap<String, List<Mapping>>();
                    List<Mapping> l;
                    for (Mapping m : list) {
                        mappings.put(m.target, m);
                        String[] names = m.getVariableNames();
                        if (names == null || names.length == 0) {
                            cList.add(m);
                        } else {
                            for (String name : names) {
                                l = table.get(name);
                                if (l == null) {
                                    table.put(name, l = new ArrayList<Mapping>());
                                }
                                l.add(m);
                            }
                        }
                    }
                    mappingTable = new LinkedHashMap<String, Mapping[]>();
                    String[] keys = table.keySet().toArray(new String[table.size()]);
                    for (String key : keys) {
                        l = table.get(key);
                        mappingTable.put(key, l.toArray(new Mapping[l.size()]));
                    }
                    mappingTableKeys = keys;
                    // null when empty, which the null checks elsewhere rely on.
                    constMappings = cList.isEmpty() ? null : cList.toArray(new Mapping[cList.size()]);
                } else if ("/transform/mappings/mapping".equals(path)) {
                    if (mapping != null) {
                        mapping.parseDone(list);
                    }
                    mapping = null;
                } else if ("/transform/mappings/mapping/index".equals(path)) {
                    // Index texts are appended in document order; the n-th index applies to the
                    // n-th target segment.
                    if (textBuffer != null) {
                        String text = textBuffer.toString();
                        if (mapping != null) {
                            if (mapping.indexes == null) {
                                mapping.indexes = new ArrayList<String>();
                            }
                            mapping.indexes.add(text);
                        }
                        textBuffer = null;
                    }
                } else if ("/transform/mappings/mapping/value".equals(path)) {
                    if (textBuffer != null) {
                        String text = textBuffer.toString();
                        if (mapping != null) {
                            mapping.source = text;
                        }
                        textBuffer = null;
                    }
                } else if ("/transform/mappings/mapping/condition".equals(path)) {
                    if (textBuffer != null) {
                        String text = textBuffer.toString();
                        if (mapping != null) {
                            mapping.condition = text;
                        }
                        textBuffer = null;
                    }
                } else if ("/transform/description".equals(path)) {
                    if (textBuffer != null) {
                        description = textBuffer.toString();
                        textBuffer = null;
                    }
                }

            }

            /**
             * 문자열 내용이 반환되었을 때.
             * @param ch 문자열이 들어있는 배열.
             * @param start 배열 시작 인덱스.
             * @param length 배열 길이.
             * @throws SAXException 호출 부에서 작업 도중 Exception 처리 실패 등.
             * @see kr.obnetec.xml.EnSAXParser#characters(char[], int, int)
             */
            @Override
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                if (textBuffer != null) {
                    textBuffer.append(new String(ch, start, length));
                }
            }

        };
        // Handlers and roots are cleared before parsing, so a definition without source or target
        // does not keep the previous ones. Other fields are replaced only when their elements
        // appear.
        sourcePackethandler = null;
        targetPacketHandler = null;
        targetDataRoot = null;
        sourceDataRoot = null;
        parser.parse();
        // The auto table is rebuilt after parsing because it needs both roots. With autoMapping
        // off, or either root missing, it stays null.
        autoMappingTable = null;
        if (autoMapping && targetDataRoot != null && sourceDataRoot != null) {
            resetAutoMapping(targetDataRoot);
        }
    }

    /**
     * target 요소 중 source에도 같은 path가 있는 것들로 자동 매핑 테이블을 구성한다.
     * @param element 하위 요소를 검사할 target 요소.
     */
    private void resetAutoMapping(TagFormatElement element) {
        // Pairs each target element with the source element of the same dotted path. Only
        // GroupFormatElement children are descended into.
        if (element == null) {
            return;
        }
        int cc = element.getChildCount();
        for (int i = 0; i < cc; i++) {
            FormatElement child = element.getChild(i);
            boolean isGroup = child instanceof GroupFormatElement;
            String path = child.getPath('.');
            FormatElement srcElement = sourceDataRoot.findChildren(path, ".");
            if (srcElement != null) { // 이미 source에서 동일 path를 가지고 있는 것임.
                if (autoMappingTable == null) {
                    autoMappingTable = new HashMap<String, Mapping[]>();
                }
                Mapping mapping = new Mapping(path, isGroup);
                try {
                    String src = path;
                    try {
                        // Path segments that are Java keywords are masked with '\\' so the path
                        // parses as variables. If masking fails, the raw path is used.
                        src = ParseUtility.maskKeyword(src, JavaKeyWordTable.INSTANCE, '\\');
                    } catch (Exception ex) {
                    } // 무시해도 됨.
                    mapping.setSource(src);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                mapping.parseDone();
                // Each shared path gets one mapping whose source and target are the same path.
                autoMappingTable.put(path, new Mapping[] { mapping });
            }
            if (isGroup) {
                resetAutoMapping((GroupFormatElement) child);
            }
        }
    }

    /**
     * path에 해당하는 PacketHandler를 만든다.
     * @param path PacketHandler를 만들 경로.
     * @return PacketHandler
     * @throws IOException 입출력 오류.
     * @throws SAXException 전문 정의 파일에 이상이 있을 경우.
     */
    protected PacketHandler makePacketHandler(String path) throws IOException, SAXException {
        return new PacketHandler(this.resourceLocator, path);
    }

    /**
     * Mapping 정보를 담을 클래스.
     */
    private class Mapping {

        /**
         * target이 그룹인지 여부.
         */
        private boolean targetIsGroup;

        /**
         * target 변수명.
         */
        private String target;

        /**
         * target 변수명 배열. (. 으로 분리)
         */
        private String[] targetVarNames;

        /**
         * index 표현식.
         * target 구분 계층 중 그룹 갯수에 -1 한 수 이상이 되는 경우 overflow 됨.
         */
        private List<ExpressionResolver> indexExpressionList;

        /**
         * source 표현식.
         */
        private ExpressionResolver expression;

        /**
         * 조건 표현식.
         */
        private ExpressionResolver conditionExpression;

        /**
         * 사용되는 모든 변수명 목록.
         */
        private String[] variableNames;

        /**
         * 변수명에 설정된 값을 임시 담은 table.
         */
        private FlatMap variableTable;

        /**
         * 객체 생성.
         * @param target target 변수명.
         */
        private Mapping(String target) {
            this.target = target;
            if (target != null) {
                this.targetVarNames = EnUtility.splitString(target, '.');
            }
        }

        /**
         * 객체 생성.
         * @param target target 변수명.
         * @param targetIsGroup target이 그룹여부.
         */
        private Mapping(String target, boolean targetIsGroup) {
            this(target);
            this.targetIsGroup = targetIsGroup;
        }

        /**
         * index 표현식을 추가한다.
         * @param text index 표현식.
         * @throws Exception 표현식 구성 이상.
         */
        private void addIndexExpression(String text) throws Exception {
            if (this.indexExpressionList == null) {
                this.indexExpressionList = new ArrayList<ExpressionResolver>();
            }
            // At most one index expression per parent segment is allowed. Example: target "a.b.c"
            // accepts two, for "a" and "b"; a third one throws. The check uses the count before
            // adding the new one, and is skipped when the target is null.
            if (this.targetVarNames != null && this.targetVarNames.length - 1 <= this.indexExpressionList.size()) {
                throw new Exception(Messages.getString("Transformer.indexExpOverflow", this.targetVarNames.length - 1));
            }
            ExpressionResolver expression = null;
            // A blank index text still adds a null slot. This keeps later expressions aligned with
            // their segments.
            if (!EnUtility.isBlank(text)) {
                expression = new ExpressionResolver(text);
                addExpression(text);
            }
            this.indexExpressionList.add(expression);
        }

        /**
         * source 표현식을 설정한다.
         * @param source source 표현식.
         * @throws Exception 표현식 구성 이상.
         */
        private void setSource(String source) throws Exception {
            // Group targets keep no value expression. Their source lists the source paths whose
            // events create a new target element, and that text is still registered as variables.
            this.expression = null;
            if (!targetIsGroup && !EnUtility.isBlank(source)) {
                this.expression = new ExpressionResolver(source);
            }
            addExpression(source);
        }

        /**
         * 매핑 처리 조건을 설정한다.
         * @param condition 조건 표현식.
         * @throws Exception 표현식 구성 이상.
         */
        private void setCondition(String condition) throws Exception {
            this.conditionExpression = null;
            if (!EnUtility.isBlank(condition)) {
                this.conditionExpression = new ExpressionResolver(condition);
                addExpression(condition);
            }
        }

        /**
         * 표현식을 추가한다.
         * @param text 표현식.
         * @throws Exception 표현식 구성 이상.
         */
        private void addExpression(String text) throws Exception {
            // A null text adds nothing, but an empty text still creates variableTable.
            if (text == null) {
                return;
            }
            if (variableTable == null) {
                variableTable = new FlatMap();
            }
            // Non-group text is tokenized, and every variable token that is not a keyword becomes
            // a variable. Group text is a comma list of source paths taken as written. Empty group
            // text registers the "" variable, so a blank-source group mapping still has a key.
            if (!targetIsGroup) {
                Tokenizer tokenizer = new Tokenizer(text, JavaKeyWordTable.INSTANCE);
                for (int i = 0; i < tokenizer.countTokens(); i++) {
                    Token token = tokenizer.nextToken();
                    if (token.isVariableWord() && !token.isKeyWord()) {
                        String var = token.getValue();
                        variableTable.put(var, null);
                    }
                }
            } else {
                if (!"".equals(text)) {
                    String[] tokens = EnUtility.splitString3(text, ',');
                    for (String token : tokens) {
                        variableTable.put(token, null);
                    }
                } else {
                    variableTable.put("", null);
                }
            }
        }

        /**
         * 표현식 설정 완료 후 변수명 배열 설정.
         */
        private String[] parseDone() {
            if (this.variableTable != null) {
                variableNames = variableTable.keySet().toArray(new String[variableTable.size()]);
            }
            return variableNames;
        }

        /**
         * 변수 값 설정이 완료되었는지 여부.
         * @return 설정 완료 여부
         */
        private boolean isVariableFull() {
            // False when no variable names were parsed. A mapping without variables therefore
            // never fires through setVariable; such mappings sit in constMappings and are applied
            // by startTransform and initNewValue.
            if (variableTable == null || variableNames == null) {
                return false;
            }
            for (String name : variableNames) {
                if (variableTable.get(name) == null) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 변수명 값 설정.
         * @param name 변수명.
         * @param value 설정할 값.
         * @param indexValues 변수명의 index.
         * @param targetObject 최종 값이 설정싴일 Map.
         * @param holdValueTable target에 값을 설정 실패한 value 보관 테이블.
         * @param listener Event Handler.
         * @param monitor progress 처리 객체. null 가능하다.
         * @throws Exception 값 설정 이상.
         */
        private void setVariable(String name, Object value, int[] indexValues, Object targetObject, Map<String, Object> holdValueTable, Listener listener, TransformationMonitor monitor) throws Exception {
            if (variableTable == null) {
                return;
            }
            // A mapping fires only when every variable it reads holds a non-null value. Afterwards
            // only this variable is cleared, so the next value for it fires the mapping again
            // while the other variables keep their values. A null value can never complete the
            // set.
            variableTable.put(name, value);
            boolean isFull = isVariableFull();
            ILogger logger = monitor != null ? monitor.getLogger() : null;
            if (logger != null && logger.isDebug()) {
                logger.debug(Messages.getString("Transformer.setValueIndexTable", target, name, toStringValue(value), Boolean.valueOf(isFull), variableTable));
            }
            if (isFull) {
                execute(targetObject, indexValues, holdValueTable, listener, monitor);
                variableTable.put(name, null); // 재 순회시를 위해 clear
            }
        }

        /**
         * source의 값을 반환.
         * @return source의 값.
         * @throws Exception 값 설정 이상.
         */
        private Object getValue() throws Exception {
            if (this.conditionExpression != null && !this.conditionExpression.evaluateBoolean(variableTable)) {
                return null; // 매핑을 스킵한다는 의미일 뿐이지 에러는 아니다.
            }
            // A group target has no value expression and so always yields null here.
            return this.expression != null ? this.expression.evaluate(variableTable) : null;
        }

        /**
         * 입력 받은 값(targetObject)에 결정된 값을 설정한다.
         * @param targetObject 최종 값이 설정싴일 Map.
         * @param indexValues 변수명의 index.
         * @param holdValueTable target에 값을 설정 실패한 value 보관 테이블.
         * @param listener Event Handler.
         * @param monitor progress 처리 객체. null 가능하다.
         * @return true Map에 값 설정을 했다는 의미.
         * @throws Exception 값 설정 이상.
         */
        private boolean execute(Object targetObject, int[] indexValues, Map<String, Object> holdValueTable, Listener listener, TransformationMonitor monitor) throws Exception {
            boolean result;
            // Nothing to write counts as success, so nothing is held. A false condition below is
            // also success.
            if (targetObject == null || targetVarNames == null || expression == null) {
                return true;
            }
            ILogger logger = monitor != null ? monitor.getLogger() : null;
            if (this.conditionExpression != null && !this.conditionExpression.evaluateBoolean(variableTable)) {
                if (logger != null && logger.isDebug()) {
                    logger.debug(Messages.getString("Transformer.setValueSkip", target));
                }
                return true;
            }
            Object value = this.expression.evaluate(variableTable);
            result = setValueToTarget(targetVarNames, targetObject, indexExpressionList, indexValues, variableTable, value, listener, monitor);
            if (!result) {
                if (logger != null && logger.isDebug()) {
                    logger.debug(Messages.getString("Transformer.valueHolded", this.target, value));
                }
                // Held values are keyed by full target path, so a later held value for the same
                // target replaces an earlier one.
                holdValueTable.put(this.target, value);
            }
            return result;
        }

        /**
         * 사용되는 모든 변수명 목록.
         * @return 변수명 목록.
         */
        public String[] getVariableNames() {
            return variableNames;
        }
    }

    /**
     * 변수명에 설정될 값을 담을 상위 Object를 반환한다. 이 함수의 호출 시점에는 targetObject에는 최종 결과 값이 설정되지 않은 상태이다.
     * @param targetVarNames 변수명.
     * @param targetObject 최종 값이 설정싴일 Map.
     * @param indexExpressionList index 표현식 목록.
     * @param indexValues 변수명의 index
     * @param variableTable 변수명에 설정된 값을 임시 담은 table.
     * @param varNameBuffer 변수명 전체를 임시로 담아둘 String Buffer.
     * @param listener Event Handler.
     * @param monitor progress 처리 객체. null 가능하다.
     * @return 최종 값이 설정되어야 하는 상위 Map.
     * @throws Exception 값 설정 이상.
     */
    private Object getValueParent(final String[] targetVarNames, Object targetObject, List<ExpressionResolver> indexExpressionList, int[] indexValues, FlatMap variableTable,
            StringBuffer varNameBuffer, Listener listener, TransformationMonitor monitor) throws Exception {
        // Walks every segment of the target path except the last, reusing or creating one
        // container per segment, and returns the object that should receive the last segment.
        // Index expression i applies to segment i. A segment without an index expression takes the
        // container's last element, or creates the first one.
        ILogger logger = monitor != null ? monitor.getLogger() : null;
        ExpressionResolver[] exps = indexExpressionList != null ? indexExpressionList.toArray(new ExpressionResolver[indexExpressionList.size()]) : null;
        // For target "a.b.c", lastIndex is 2, so only "a" and "b" are walked here and "c" is set
        // by the caller.
        int lastIndex = targetVarNames.length - 1;
        Object object = targetObject;
        StringBuffer pathBuffer = new StringBuffer();
        TagFormatElement fElement = targetDataRoot;
        for (int i = 0; i < lastIndex; i++) {
            if (monitor != null && monitor.isStoped()) {
                throw new TransformationCancelException();
            }
            String varName = targetVarNames[i];
            if (pathBuffer.length() > 0) {
                pathBuffer.append('.');
            }
            pathBuffer.append(varName);
            String pathStr = pathBuffer.toString();
            Object index = null;
            ExpressionResolver indexExp = null;
            if (exps != null && i < exps.length) {
                indexExp = exps[i];
            }
            if (indexExp != null) {
                index = indexExp.evaluate(variableTable);
            }
            if (varNameBuffer != null) {
                if (i > 0) {
                    varNameBuffer.append(".");
                }
                varNameBuffer.append(varName).append("[").append(index == null ? "" : index).append("]");
            }
            // The format element moves down only when the child is a tag element. A data child
            // leaves fElement on the previous group, so isMap and isRecord then describe that
            // group.
            if (fElement != null) {
                FormatElement fe = fElement.findChild(varName);
                if (fe instanceof TagFormatElement) {
                    fElement = (TagFormatElement) fe;
                }
            }
            boolean isMap = fElement != null && fElement instanceof MapFormatElement;
            // A tag type of 12 sets isRecord. Such a segment gets a ValueMap container that is
            // itself descended into, and no element is chosen by index.
            boolean isRecord = fElement != null && fElement.getTagType() == 12;
            Object temp = EnBeanUtility.getFieldValueMulti(object, varName, true);
            Value container = null;
            if (temp == null) {
                // 배열인지 Map인지에 따라 컨테이너 생성.
                container = !isMap && !isRecord ? new ValueList() : new ValueMap();
                if (container instanceof Map && listener != null) {
                    listener.initNewValue(pathStr, (Map<String, Object>) container);
                }
            } else if (temp instanceof Value) {
                container = (Value) temp;
            } else { // 입력된 값이 배열이 아닌 경우.
                // 배열인지 Map인지에 따라 컨테이너 생성 후 기존 값을 담는다.
                container = !isMap && !isRecord ? new ValueList() : new ValueMap();
                if (container instanceof Map && listener != null) {
                    listener.initNewValue(pathStr, (Map<String, Object>) container);
                }
                // A plain value already stored at this field is kept as the first list element, or
                // under key "0" of a map group. For a record it is not carried over into the new
                // container.
                if (container instanceof List) {
                    ((List<Object>) container).add(temp);
                } else if (container instanceof Map && isMap) {
                    ((Map<String, Object>) container).put(String.valueOf(((Map<String, Object>) container).size()), temp);
                }
            }
            // The field is written back only when a new container was made, so an existing Value
            // is not reassigned.
            if (temp != container) {
                EnBeanUtility.setFieldValueMulti(object, varName, container);
            }
            if (isRecord) {
                object = container;
            } else {
                int size = container.size();
                // 다음 하위 객체 얻기.
                if (index == null) {
                    // 마지막것을 가져오거나 없으면 새로 생성.
                    if (size > 0) {
                        // Without an index, later fields go to the most recent element. An empty
                        // container gets a first ValueMap so the walk can continue.
                        object = container.getLastElement();
                    } else {
                        object = new ValueMap();
                        if (container instanceof List) {
                            ((List<Object>) container).add(object);
                        } else if (container instanceof Map) {
                            ((Map<String, Object>) container).put(String.valueOf(((Map<String, Object>) container).size()), object);
                        }
                        if (logger != null && logger.isDebug()) {
                            logger.debug(Messages.getString("Transformer.addGroupValue", (varNameBuffer != null ? varNameBuffer.toString() : ""), container.size()));
                        }
                        if (listener != null) {
                            listener.initNewValue(pathStr, (Map<String, Object>) object);
                        }
                    }
                } else { // index 표현식
                    if (index instanceof Number && container instanceof List) {
                        // 배열 표현.
                        int indexValue = ((Number) index).intValue();
                        // -1 always appends a fresh map. Every evaluation that yields -1 therefore
                        // starts a new element instead of reusing one.
                        if (indexValue == -1) // add 의미 값.
                        {
                            object = new ValueMap();
                            ((List) container).add(object);
                            if (logger != null && logger.isDebug()) {
                                logger.debug(Messages.getString("Transformer.addGroupValue", (varNameBuffer != null ? varNameBuffer.toString() : ""), container.size()));
                            }
                            if (listener != null) {
                                listener.initNewValue(pathStr, (Map<String, Object>) object);
                            }
                        } else if (indexValue == -2) {// 처리 skip 의미값.
                            // An index value of -2 returns a null parent. setValueToTarget then
                            // reports failure, and execute holds the value under its target path
                            // until a group with that parent path is created. From groupMapping, a
                            // null parent raises NullPointerException instead.
                            object = null;
                            return object;
                        } else if (indexValue >= 0) { // 다른 것은 0보다 크거나 같은 index 표현식들임.
                            // Pads the list with empty maps up to the wanted index. Example: size
                            // 2 and index 4 add three maps (j = 0, 1, 2), giving size 5, and
                            // element 4 is then taken. Each added map is passed to the listener
                            // like any other new element.
                            if (indexValue >= size) {
                                for (int j = 0; j <= indexValue - size; j++) {
                                    ValueMap newObject = new ValueMap();
                                    ((List) container).add(newObject);
                                    if (logger != null && logger.isDebug()) {
                                        logger.debug(Messages.getString("Transformer.addGroupValue", (varNameBuffer != null ? varNameBuffer.toString() : ""), container.size()));
                                    }
                                    if (listener != null) {
                                        listener.initNewValue(pathStr, newObject);
                                    }
                                }
                            }
                            object = ((List) container).get(indexValue);
                        }
                    } else if (container instanceof Map) { // Map으로 강제 표현 (object array)
                        // A map container is looked up with the evaluated index as key, whatever
                        // its type. A missing key gives a null object.
                        object = ((Map<Object, Object>) container).get(index);
                    } else {
                        // Reached when a list container meets an index that is not a number.
                        throw new Exception(Messages.getString("Transformer.invalidIndexValue", varName + "[" + (index == null ? "" : index) + "]"));
                    }
                }
            }
        }
        return object;
    }

    /**
     * 입력 받은 값(targetObject)에 결정된 값을 설정한다.
     * @param targetVarNames 변수명.
     * @param targetObject 최종 값이 설정싴일 Map.
     * @param indexExpressionList index 표현식 목록.
     * @param indexValues 변수명의 index
     * @param variableTable 변수명에 설정된 값을 임시 담은 table.
     * @param value 설정될 값.
     * @param listener Event Handler.
     * @param monitor progress 처리 객체. null 가능하다.
     * @return true Map에 값 설정을 했다는 의미.
     * @throws Exception 값 설정 이상.
     */
    private boolean setValueToTarget(String[] targetVarNames, Object targetObject, List<ExpressionResolver> indexExpressionList, int[] indexValues, FlatMap variableTable, Object value, Listener listener,
            TransformationMonitor monitor) throws Exception {
        ILogger logger = monitor != null ? monitor.getLogger() : null;
        // The readable path text is only built when debug logging is on.
        StringBuffer varNameBuffer = null;
        if (logger != null && logger.isDebug()) {
            varNameBuffer = new StringBuffer();
        }
        Object parent = getValueParent(targetVarNames, targetObject, indexExpressionList, indexValues, variableTable, varNameBuffer, listener, monitor);
        // A null parent means the path could not be resolved yet, for example after index -2.
        // False makes execute hold the value.
        if (parent == null) {
            return false;
        }

        int lastIndex = targetVarNames.length - 1;
        if (logger != null && logger.isDebug()) {
            if (varNameBuffer != null) {
                varNameBuffer.append(".").append(targetVarNames[lastIndex]);
            }
            logger.debug(Messages.getString("Transformer.setValue", (varNameBuffer != null ? varNameBuffer.toString() : ""), toStringValue(value)));
        }
        String varName = targetVarNames[lastIndex];
        EnBeanUtility.setFieldValueMulti(parent, varName, value);
        return true;
    }

    /**
     * 값을 로그에 출력하기 위한 문자로 적합하게 처리하여 반환한다.
     * @param value 값.
     * @return 로그에 출력하기 위한 문자로 적합하게 처리된 값.
     */
    private static String toStringValue(Object value) {
        String valueString = null;
        // Strings and dates are quoted so the log shows them apart from numbers; null is shown as
        // empty text.
        if (value instanceof CharSequence || value instanceof Date) {
            valueString = new StringBuilder("\"").append(value).append("\"").toString();
        } else {
            valueString = value == null ? "" : value.toString();
        }
        return valueString;
    }

    /**
     * Event Listener.
     */
    private class Listener {

        /**
         * 실제 값들이 저자오디는 Map.
         */
        private Map<String, Object> valueTable;

        /**
         * 진행 처리 객체.
         */
        private TransformationMonitor monitor;

        /**
         * TransformationListener.
         */
        private TransformationListener listener;

        /**
         * path에 해당하는 FormatElement 설정 목록함.
         */
        private Map<String, FormatElement> formatElementTable;

        /**
         * 매핑 성공 못한 데이터 보관 테이블.
         */
        private final Map<String, Object> holdValueTable = new HashMap<String, Object>();

        /**
         * 전송 전문 정의에 이상이 있어서 source에서 찾을 수 없는 경로 목록.
         */
        private final Set<String> invalidPathSet = new HashSet<String>();

        /**
         * 객체 생성.
         * @param valueTable 실제 값들이 저자오디는 Map.
         * @param monitor 진행 처리 객체.
         */
        private Listener(Map<String, Object> valueTable, TransformationMonitor monitor) {
            formatElementTable = new HashMap<String, FormatElement>();
            this.valueTable = valueTable;
            this.monitor = monitor;
            if (monitor != null) {
                this.listener = monitor.getListener();
                if (this.listener != null) {
                    // start is called on construction, before makeListener feeds header values.
                    this.listener.start(valueTable, getLogger());
                }
            }
        }

        /**
         * ILogger 반환.
         * @return ILogger.
         */
        private ILogger getLogger() {
            return monitor != null ? monitor.getLogger() : null;
        }

        /**
         * parent 안에서 path 에 해당하는 FormatElement를 반환.
         * @param element target FormatElement.
         * @param path 기준이 될 source path.
         * @return path 에 해당하는 FormatElement.
         */
        private FormatElement findChildren(FormatElement element, String path) {
            // Resolves a dotted source path starting at element, after dropping a leading '.'.
            // When a segment is not a child of a map group, the walk stays on the map group,
            // because a map group takes arbitrary key names. Example: for map group "m", the path
            // "m.k1.x" resolves like "m.x".
            if (EnUtility.isBlank(path)) {
                return null;
            }
            if (path.startsWith(".")) {
                path = path.substring(1);
            }
            String[] tokens = null;
            if (EnUtility.isBlank(".")) {
                tokens = new String[] { path };
            } else {
                tokens = EnUtility.splitString(path, '.');
            }
            FormatElement field = element;
            for (int i = 0; i < tokens.length; i++) {
                if (!(field instanceof TagFormatElement)) {
                    return null;
                }
                TagFormatElement parent = (TagFormatElement) field;
                field = parent.findChild(tokens[i]);
                if (field == null) {
                    if (parent instanceof MapFormatElement) {
                        field = parent;
                    } else {
                        return null;
                    }
                }
            }
            return field;
        }

        /**
         * source path 중 Map 그룹 아래에서 key로 쓰인 이름을 반환.
         * @param path 기준이 될 source path.
         * @return Map 그룹의 key. 없으면 null.
         */
        private String getKey(String path) {
            // Same walk as findChildren, starting at sourceDataRoot, but returns the last segment
            // that was consumed as a map key. For "m.k1.x" under map group "m" this is "k1"; a
            // path with no map key gives null.
            if (EnUtility.isBlank(path)) {
                return null;
            }
            if (path.startsWith(".")) {
                path = path.substring(1);
            }
            String[] tokens = null;
            if (EnUtility.isBlank(".")) {
                tokens = new String[] { path };
            } else {
                tokens = EnUtility.splitString(path, '.');
            }
            String key = null;
            FormatElement field = sourceDataRoot;
            for (int i = 0; i < tokens.length; i++) {
                if (!(field instanceof TagFormatElement)) {
                    return null;
                }
                TagFormatElement parent = (TagFormatElement) field;
                field = parent.findChild(tokens[i]);
                if (field == null) {
                    if (parent instanceof MapFormatElement) {
                        field = parent;
                        key = tokens[i];
                    } else {
                        return null;
                    }
                }
            }
            return key;
        }

        /**
         * path에 해당하는 source FormatElement를 반환.
         * @param path 기준이 될 source path.
         * @param logger ILogger.
         * @return path에 해당하는 source FormatElement.
         */
        private FormatElement getFormatElement(String path, ILogger logger) {
            // Results are cached per raw path. A trailing '.', as XML text values use, is retried
            // without it. When warn logging is on, each unknown path is warned about once.
            FormatElement formatElement = (FormatElement) formatElementTable.get(path);
            if (formatElement != null) {
                return formatElement;
            }
            formatElement = findChildren(sourceDataRoot, path);
            if (formatElement != null) {
                formatElementTable.put(path, formatElement);
                return formatElement;
            }
            if (path.endsWith(".")) {
                formatElement = findChildren(sourceDataRoot, path.substring(0, path.length() - 1));
                if (formatElement != null) {
                    formatElementTable.put(path, formatElement);
                    return formatElement;
                }
            }
            if (!invalidPathSet.contains(path)) {
                if (logger != null && logger.isWarn()) {
                    logger.warn(Messages.getString("Transformer.unknownPathFound", path));
                    invalidPathSet.add(path);
                }
            }
            return null;
        }

        /**
         * 그룹 시작이벤트 처리.
         * @param path path.
         * @param name 변수명.
         * @param arrayIndex 그룹의 index.
         */
        private void startGroup(String path, String name, int[] arrayIndex) {
            // The incoming path is normalised to the layout path, so every key under a map group
            // collapses to the map group's own path. The start of the map group itself returns
            // early. For an entry under it, the key is the last segment of the raw path.
            if (monitor != null) {
                if (monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                monitor.processing(Messages.getString("Transformer.groupBegin", path));
            }
            String mapFieldKey = null;
            ILogger logger = getLogger();
            String realPath = path;
            FormatElement formatElement = getFormatElement(path, logger);
            if (formatElement != null) {
                String elePath = formatElement.getPath('.');
                if (formatElement instanceof MapFormatElement) {
                    if (path.equals(elePath)) {
                        return; // Map 그룹의 자신은 패스.
                    }
                    mapFieldKey = path.substring(path.lastIndexOf('.') + 1);
                }
                path = elePath;
            }
            if (logger != null && logger.isTrace()) {
                logger.trace(Messages.getString("Transformer.groupFound", path, realPath));
            }
            if (this.listener != null) {
                // A TransformationListener that returns true takes over this group, and no mapping
                // runs for it.
                if (this.listener.startGroup(path, name, this.valueTable, logger)) {
                    return;
                }
            }
            boolean mapped = false;
            if (mappingTable != null) {
                Mapping[] mappings = (Mapping[]) mappingTable.get(path);
                if (mappings != null) {
                    mapped = groupMapping(path, name, arrayIndex, realPath, mappings);
                }
            }
            // Auto mappings are tried only when no explicit group mapping handled the group.
            if (!mapped && autoMappingTable != null) {
                Mapping[] mappings = (Mapping[]) autoMappingTable.get(path);
                if (mappings != null) {
                    groupMapping(path, name, arrayIndex, realPath, mappings);
                }
            }
            // The map key is sent only after group mapping has created the new element, so the key
            // can be assigned into it. fromEvent is false here, so group-target mappings only take
            // the key as a variable instead of creating another element.
            if (!EnUtility.isBlank(mapFieldKey)) {
                value(path, "", null, mapFieldKey, false); // Map 그룹의 key를 값으로 전달한다.
            }
        }

        /**
         * 그룹 매핑 처리.
         * @param path path.
         * @param name 변수명.
         * @param arrayIndex 그룹의 index.
         * @param realPath 실제 소스 path
         * @param mappings 그룹에 대한 매핑 설정 정보.
         * @return 그룹 매핑이 있어 처리했는지 여부.
         */
        private boolean groupMapping(String path, String name, int[] arrayIndex, String realPath, Mapping[] mappings) {
            // Returns false when none of the mappings targets a group, so startGroup can fall back
            // to auto mappings. Non-group mappings for this path are left to value().
            boolean existGroup = false;
            for (Mapping mapping : mappings) {
                if (mapping.targetIsGroup) {
                    existGroup = true;
                    break;
                }
            }
            if (!existGroup) {
                return false;
            }
            ILogger logger = getLogger();
            if (logger != null && logger.isTrace()) {
                logger.trace(Messages.getString("Transformer.groupMappingFound", path));
            }
            for (Mapping mapping : mappings) {
                if (monitor != null && monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                if (mapping.targetIsGroup) {
                    groupMapping(path, name, arrayIndex, realPath, mapping, null);
                }
            }
            return true;
        }

        /**
         * 그룹 매핑 처리.
         * @param path path.
         * @param name 변수명.
         * @param arrayIndex 그룹의 index.
         * @param realPath 실제 소스 path
         * @param mapping 그룹에 대한 매핑 설정 정보.
         * @param index Map 타입의 source의 경우 key 값.
         * @return 새 그룹 요소를 추가했는지 여부.
         */
        private boolean groupMapping(String path, String name, int[] arrayIndex, String realPath, Mapping mapping, Object index) {
            if (mapping == null || !mapping.targetIsGroup) {
                return false;
            }
            ILogger logger = getLogger();
            try {
                // A false condition skips creating the element.
                if (mapping.conditionExpression != null && !mapping.conditionExpression.evaluateBoolean(mapping.variableTable)) {
                    if (logger != null && logger.isDebug()) {
                        logger.debug(Messages.getString("Transformer.addGroupElementSkip", mapping.target));
                    }
                    return false;
                }
                StringBuffer varNameBuffer = null;
                if (logger != null && logger.isDebug()) {
                    varNameBuffer = new StringBuffer();
                }
                Object parent = getValueParent(mapping.targetVarNames, valueTable, mapping.indexExpressionList, arrayIndex, mapping.variableTable, varNameBuffer, this, monitor);
                // Unlike value mappings, which hold the value, a group mapping treats a missing
                // parent as fatal.
                if (parent == null) {
                    throw new NullPointerException(mapping.target);
                }
                String varName = mapping.targetVarNames[mapping.targetVarNames.length - 1];
                Object value = EnBeanUtility.getFieldValueMulti(parent, varName, false);
                FormatElement tFormatElement = targetDataRoot.findChildren(mapping.target, ".");
                boolean isMap = tFormatElement instanceof MapFormatElement;
                boolean isRecord = tFormatElement != null && tFormatElement.getTagType() == 12;
                // For a map target, the new element's key is the given index (the source value
                // passed by value()), or else the map key found in the source path. When both are
                // null the container size is used as the key.
                Object keyValue = isMap ? (index == null ? getKey(realPath) : index) : null;
                Value container = null;
                if (value == null) {
                    container = !isMap && !isRecord ? new ValueList() : new ValueMap();
                    value = container;
                    EnBeanUtility.setFieldValueMulti(parent, varName, value);
                } else if (value instanceof Value) {
                    container = (Value) value;
                } else {
                    container = !isMap && !isRecord ? new ValueList() : new ValueMap();
                    if (container instanceof List) {
                        ((List<Object>) container).add(value);
                    } else if (container instanceof Map && isMap) {
                        ((Map<Object, Object>) container).put(keyValue == null ? Integer.valueOf(((Map<String, Object>) container).size()) : keyValue, value);
                    }
                    value = container;
                    EnBeanUtility.setFieldValueMulti(parent, varName, value);
                }
                if (isRecord) { // record의 경우 매핑이 있어도 새로운 Map 생성할 필요가 없다.
                    return false;
                }
                // Before a new element is started, the previous last element gets its
                // still-missing data fields from the mappings with those target paths, evaluated
                // with the variables currently set. Fields already present in that element are
                // never overwritten.
                if (!container.isEmpty()) // 마지막이 target Map 데이터인데 그것 기준으로..
                {
                    Object lastValue = container.getLastElement();
                    if (lastValue != null && lastValue instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) lastValue;
                        if (tFormatElement != null && tFormatElement instanceof TagFormatElement) {
                            FormatElement[] tChildren = ((TagFormatElement) tFormatElement).getChildren();
                            if (tChildren != null && tChildren.length > 0) {
                                for (FormatElement fe : tChildren) {
                                    if (fe == null) {
                                        continue;
                                    }
                                    if (map.containsKey(fe.name)) // 값이 설정된 것에 대해서는 건드리면 안됨.
                                    {
                                        continue;
                                    }
                                    if (!(fe instanceof DataFormatElement)) {
                                        continue;
                                    }
                                    String tt = fe.getPath('.');
                                    Mapping m = mappings != null ? (Mapping) mappings.get(tt) : null;
                                    if (m != null) {
                                        Object v = m.getValue();
                                        if (v != null) {
                                            if (logger != null && logger.isDebug()) {
                                                logger.debug(Messages.getString("Transformer.missingProc", tt, v));
                                            }
                                            map.put(fe.name, v);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A new empty element is appended, and initNewValue then fills const mappings and
                // held values into it.
                Map<String, Object> newValue = new ValueMap();
                if (container instanceof List) {
                    ((List<Object>) container).add(newValue);
                } else if (container instanceof Map) {
                    ((Map<Object, Object>) container).put(keyValue == null ? String.valueOf(((Map<String, Object>) container).size()) : keyValue, newValue);
                }
                if (logger != null && logger.isDebug()) {
                    if (varNameBuffer != null) {
                        varNameBuffer.append(".").append(varName);
                    }
                    logger.debug(Messages.getString("Transformer.addGroupValue", (varNameBuffer != null ? varNameBuffer.toString() : ""), container.size()));
                }
                initNewValue(mapping.target, newValue);
                return true;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(Messages.getString("Transformer.groupMappingFail", path), e);
            }
        }

        /**
         * 매핑이 수행되어 그룹이 새롭게 생성이되었을 때 index 표현 등에 대한 상위 부모 문제,
         * 그 외 설정 없는 매핑 처리, 갑싱 설정하지 못해 보관 중인 처리가 필요하다.
         * @param target target path.
         * @param newValue 실제 데이터가 담기는 Map.
         * @throws Exception Transform 처리 중 exception 발생시
         */
        private void initNewValue(String target, Map<String, Object> newValue) throws Exception {
            ILogger logger = getLogger();
            if (constMappings != null) {
                for (Mapping mapping : constMappings) {
                    if (monitor != null && monitor.isStoped()) {
                        throw new TransformationCancelException();
                    }
                    String targetPPath = null;
                    int idx = mapping.target.lastIndexOf('.');
                    if (idx != -1) {
                        targetPPath = mapping.target.substring(0, idx);
                    }
                    // Const mappings apply when their parent path equals the new group's path; the
                    // rest of the target path becomes the field name. Example: group "list" and
                    // const target "list.code" set "code" in newValue.
                    if (target.equals(targetPPath)) { // 리얼 부모 path를 지정한 매핑에 대해서만 매핑 처리.
                        String newVarName = mapping.target.substring(target.length() + 1);
                        if (newValue != null)
                        {
                            Object value = mapping.getValue();
                            EnBeanUtility.setFieldValueDrillDown(newValue, newVarName, value, true);
                            if (logger != null && logger.isDebug()) {
                                logger.debug(Messages.getString("Transformer.constParsed", mapping.target, value));
                            }
                        }
                    }
                }
            }
            // Held values whose parent path equals the new group's path are written into the new
            // element, with the rest of the key as field name. They are not removed from
            // holdValueTable, so a later group with the same path receives them as well.
            String[] holdVarKeys = holdValueTable.keySet().toArray(new String[holdValueTable.size()]);
            for (String holdVarKey : holdVarKeys) {
                if (monitor != null && monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                String targetPPath = null;
                int idx = holdVarKey.lastIndexOf('.');
                if (idx != -1) {
                    targetPPath = holdVarKey.substring(0, idx);
                }
                if (target.equals(targetPPath)) { // 리얼 부모 path를 지정한 홀딩 값에 대해서만 처리.
                    String newVarName = holdVarKey.substring(target.length() + 1);
                    Object holdingValue = holdValueTable.get(holdVarKey);
                    EnBeanUtility.setFieldValueDrillDown(newValue, newVarName, holdingValue, true);
                    if (logger != null && logger.isDebug()) {
                        logger.debug(Messages.getString("Transformer.holdingValueAsign", holdVarKey, holdingValue, target, newValue));
                    }
                }
            }
        }

        /**
         * 그룹 종료 이벤트 처리.
         * @param path path.
         * @param name 변수명.
         */
        protected void endGroup(String path, String name) {
            if (monitor != null) {
                if (monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                monitor.processing(Messages.getString("Transformer.groupDone", path));
            }
            ILogger logger = getLogger();
            String realPath = path;
            FormatElement formatElement = getFormatElement(path, logger);
            if (formatElement != null) {
                // Listeners receive the normalised layout path, the same one startGroup used.
                path = formatElement.getPath('.');
            }
            if (this.listener != null) {
                this.listener.endGroup(path, name, this.valueTable, logger);
            }
            if (logger != null && logger.isTrace()) {
                logger.trace(Messages.getString("Transformer.groupEnd", path, realPath));
            }
        }

        /**
         * 값이 입력되었을 때 처리.
         * @param path path.
         * @param name 변수명.
         * @param arrayIndex 그룹의 index.
         * @param value 값.
         * @param fromEvent 파싱 이벤트로 전달된 값인지 여부.
         */
        protected void value(String path, String name, int[] arrayIndex, Object value, boolean fromEvent) {
            if (monitor != null) {
                if (monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                monitor.processing(Messages.getString("Transformer.valueDetected", path, toStringValue(value)));
            }
            ILogger logger = getLogger();
            String realPath = path;
            FormatElement formatElement = getFormatElement(path, logger);
            if (formatElement != null) {
                path = formatElement.getPath('.');
            }
            if (this.listener != null) {
                if (this.listener.value(path, name, arrayIndex, value, this.valueTable, logger)) {
                    return;
                }
            }
            // 자동 매핑 처리.
            if (autoMappingTable != null) {
                Mapping[] autoMappings = (Mapping[]) autoMappingTable.get(path);
                if (autoMappings != null) {
                    for (Mapping mapping : autoMappings) {
                        if (monitor != null && monitor.isStoped()) {
                            throw new TransformationCancelException();
                        }
                        try {
                            // Auto mappings run before explicit ones. They use the normalised path
                            // as variable name, which matches the source that resetAutoMapping
                            // gave them.
                            mapping.setVariable(path, value, arrayIndex, this.valueTable, holdValueTable, this, monitor);
                        } catch (Exception e) {
                            throw new RuntimeException(Messages.getString("Transformer.autoFieldSetValueFail", path, value), e);
                        }
                    }
                }
            }
            // 매핑에 대해서만 처리.
            Mapping[] mappings = null;
            if (mappingTable != null) {
                mappings = (Mapping[]) mappingTable.get(path);
                // XML text content arrives as path + "." with an empty name. If no mapping uses
                // that form, the trailing '.' is removed and the lookup is repeated.
                if (mappings == null && name.length() == 0) {
                    path = path.substring(0, path.length() - 1);
                    mappings = (Mapping[]) mappingTable.get(path);
                }
            }
            if (mappings == null) {
                return;
            }
            // Narrows the format element to the field named name, then to a tag's unnamed field,
            // so the value can be converted to its declared type.
            if (formatElement instanceof TagFormatElement) {
                formatElement = ((TagFormatElement) formatElement).findChildField2(name);
            }
            if (formatElement instanceof TagFormatElement) {
                FormatElement temp = ((TagFormatElement) formatElement).findChildField2("");
                if (temp != null) {
                    formatElement = temp;
                }
            }
            // When conversion fails, the raw value is kept.
            if (formatElement instanceof DataFormatElement) {
                try {
                    value = ((DataFormatElement) formatElement).getTypedData(value);
                } catch (Exception e) {
                }
            }
            if (logger != null && logger.isTrace()) {
                logger.trace(Messages.getString("Transformer.valueFound", path, realPath, toStringValue(value), (value != null ? value.getClass().getName() : "-")));
            }
            for (Mapping mapping : mappings) {
                if (monitor != null && monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                try {
                    // For event values, group-target mappings create a new target element and use
                    // the value as its map key. Non-event values, such as the map key sent by
                    // startGroup, only set the variable.
                    if (!mapping.targetIsGroup || !fromEvent) {
                        mapping.setVariable(path, value, arrayIndex, this.valueTable, holdValueTable, this, monitor);
                    } else {
                        groupMapping(path, name, arrayIndex, realPath, mapping, value);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(Messages.getString("Transformer.setValueFail", path, name, toStringValue(value)), e);
                }
            }
        }

        /**
         * Transform 처리 종료 이벤트.
         */
        private void end() {
            // Runs after the whole source is consumed. It is not reached on cancellation, because
            // the callers catch cancellation around end().
            if (this.listener != null) {
                this.listener.end(valueTable, getLogger());
            }
            if (targetDataRoot != null) {
                int cc = targetDataRoot.getChildCount();
                for (int i = 0; i < cc; i++) {
                    PacketHandler.parseDone(targetDataRoot.getChild(i), this.valueTable);
                }
            }
        }
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 특정 포맷의 데이터를 반환.
     * JSON.stringify, XML 전문 생성 등을 수행 후 반환.
     * @param is 전송 전문구성이 담긴 입력스트림.
     * @param sourceType source 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @param targetType target 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transformStream(InputStream is, String sourceType, String targetType) throws Exception {
        return transformStream(is, null, sourceType, targetType);
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 특정 포맷의 데이터를 반환.
     * JSON.stringify, XML 전문 생성 등을 수행 후 반환.
     * @param is 전송 전문구성이 담긴 입력스트림.
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param sourceType source 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @param targetType target 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transformStream(InputStream is, String encoding, String sourceType, String targetType) throws Exception {
        // Without a target handler the value is still built, but null is returned. NOTASSIGNED is
        // formatted as a stream, and any other type fails only after transforming.
        Object map = transform(is, encoding, sourceType);
        if (targetPacketHandler != null) {
            if ("XML".equals(targetType)) {
                return targetPacketHandler.formatXml(map);
            } else if ("JSON".equals(targetType)) {
                return targetPacketHandler.formatJson(map);
            } else if ("FORM_DATA".equals(targetType)) {
                return targetPacketHandler.formatFormData(map);
            } else if ("STREAM".equals(targetType) || "NOTASSIGNED".equals(targetType)) { // 미정 값도 스트림으로 처리.
                return targetPacketHandler.formatStream(map);
            }
            throw new Exception(Messages.getString("Transformer.invalidTargetType", targetType));
        }
        return null;
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 출력 전문 구성에 대한 데이터를 반환.
     * @param is 전송을 담은 입력스트림.
     * @param sourceType 전송 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transform(InputStream is, String sourceType) throws Exception {
        return transform(is, null, sourceType, null, null, null);
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 출력 전문 구성에 대한 데이터를 반환.
     * @param is 전송을 담은 입력스트림.
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param sourceType 전송 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵..
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transform(InputStream is, String encoding, String sourceType) throws Exception {
        return transform(is, encoding, sourceType, null, null, null);
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 출력 전문 구성에 대한 데이터를 반환.
     * @param is 전송 전문구성이 담긴 입력스트림.
     * @param encoding encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param sourceType 전송 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @param header 전송 전문 메세지 헤더 정보.
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transform(InputStream is, String encoding, String sourceType, Map<String, Object> header) throws Exception {
        return transform(is, encoding, sourceType, header, null, null);
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 출력 전문 구성에 대한 데이터를 반환.
     * @param is 전송 전문구성이 담긴 입력스트림.
     * @param encoding encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param sourceType 전송 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @param header 전송 전문 메세지 헤더 정보.
     * @param monitor 처리 상태 통지.
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transform(InputStream is, String encoding, String sourceType, Map<String, Object> header, TransformationMonitor monitor) throws Exception {
        return transform(is, encoding, sourceType, header, null, monitor);
    }

    /**
     * 전송 전문 구성의 바이트 스트림이 수신될 때 변환된 출력 전문 구성에 대한 데이터를 반환.
     * @param is 전송 전문구성이 담긴 입력스트림.
     * @param encoding encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param sourceType 전송 전문 형식. JSON(String), XML(String), STREAM(ByteArray), FORM_DATA(String)
     * @param header 전송 전문 메세지 헤더 정보.
     * @param value header 정보가 기본 설정된 변수에 담길 맵. 이름 변수명은 header, 헤더 전문 설정으로 별도의 변수 명 설정 가능
     * @param monitor 처리 상태 통지.
     * @return 전송 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public synchronized Object transform(InputStream is, String encoding, String sourceType, Map<String, Object> header, Map<String, Object> value, TransformationMonitor monitor) throws Exception {
        // Header values and top-level const mappings are set before any source event, and the
        // header is removed again after the transform.
        value = startTransform(header, value, monitor);
        if (is != null) {
            if ("XML".equals(sourceType)) {
                transformXml(is, encoding, value, monitor);
            } else if ("JSON".equals(sourceType)) {
                transformJson(is, encoding, value, monitor);
            } else if ("STREAM".equals(sourceType)) {
                transformStream(is, encoding, value, monitor);
            } else if ("FORM_DATA".equals(sourceType)) {
                transformForm(is, encoding, value, monitor);
            } else {
                throw new Exception(Messages.getString("Transformer.notSupportedContentType", sourceType));
            }
        }
        value = endTransform(value, monitor);
        // A result holding only the "" key is unwrapped, so a root-level target value is returned
        // directly instead of a map.
        if (value.size() == 1 && value.containsKey("")) {
            return value.get("");
        }
        return value;
    }

    /**
     * 입력받은 Map을 기준으로 변환된 Map을 반환.
     * @param source 입력 데이터 Map.
     * @param header 전송 전문 메세지 헤더 정보.
     * @param monitor 처리 상태 통지.
     * @return 변환된 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public Object transformMap(Map<String, Object> source, Map<String, Object> header, TransformationMonitor monitor) throws Exception {
        return transformMap(source, header, null, monitor);
    }

    /**
     * 입력받은 Map을 기준으로 변환된 Map을 반환.
     * @param source 입력 데이터 Map.
     * @param header 전송 전문 메세지 헤더 정보.
     * @param value header 정보가 기본 설정된 변수에 담길 맵. 이름 변수명은 header, 헤더 전문 설정으로 별도의 변수 명 설정 가능
     * @param monitor 처리 상태 통지.
     * @return 변환된 전문 구성에 대한 데이터가 담긴 맵.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    public synchronized Object transformMap(Map<String, Object> source, Map<String, Object> header, Map<String, Object> value, TransformationMonitor monitor) throws Exception {
        value = startTransform(header, value, monitor);
        if (source != null) {
            final Listener listener = makeListener(value, monitor);
            // Map visits carry no array index, so index values are always null here.
            MapVisitor mv = new MapVisitor(source) {
                protected void startGroup(String path, String name) {
                    listener.startGroup(path, name, null);
                }

                protected void value(String path, String name, Object value) {
                    listener.value(path, name, null, value, true);
                }

                protected void endGroup(String path, String name) {
                    listener.endGroup(path, name);
                }
            };
            try {
                mv.parse();
                listener.end();
            } catch (TransformationCancelException e) {
                if (monitor != null) {
                    monitor.processing(Messages.getString("Transformer.processCanceled"));
                }
            }
        }
        value = endTransform(value, monitor);
        if (value.size() == 1 && value.containsKey("")) {
            return value.get("");
        }
        return value;
    }

    /**
     * 입력받은 헤더 Map을 기준으로 header 변수명에 헤더 값을 설정한데 대한 Map을 반환.
     * header 정보 구성 시 타입 설정 정보가 있는 경우, 수신된 문자 헤더 정보를 변환하여 반환.
     * @param header 전송 전문 메세지 헤더 정보.
     * @param value header 정보가 기본 설정된 변수에 담길 맵. 이름 변수명은 header, 헤더 전문 설정으로 별도의 변수 명 설정 가능
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    protected Map<String, Object> startTransform(Map<String, Object> header, Map<String, Object> value, TransformationMonitor monitor) throws Exception {
        // Every declared header name gets an entry, converted to its HeaderInfo type, even when
        // header lacks it. Names not declared are not copied.
        if (value == null) {
            value = new LinkedHashMap<String, Object>();
        }
        ILogger logger;
        String headerName = getHeaderVarName();
        Map<String, Object> headerValue = new LinkedHashMap<String, Object>();
        HeaderInfo[] pInfos = this.headerInfos;
        if (pInfos != null) {
            for (HeaderInfo pInfo : pInfos) {
                if (monitor != null && monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                Object pValue = null;
                if (header != null) {
                    pValue = header.get(pInfo.name);
                }
                pValue = EnUtility.object2Object(pValue, pInfo.getTypeClass());
                headerValue.put(pInfo.name, pValue);
            }
        }
        // The header is stored under headerVarName so mappings can read it through paths such as
        // "header.name".
        value.put(headerName, headerValue);

        if (monitor != null && monitor.isStoped()) {
            throw new TransformationCancelException();
        }
        if (constMappings != null) {
            logger = monitor != null ? monitor.getLogger() : null;
            for (Mapping mapping : constMappings) {
                if (monitor != null && monitor.isStoped()) {
                    throw new TransformationCancelException();
                }
                // Dotted const targets wait for initNewValue, when their parent group is created.
                int idx = mapping.target.lastIndexOf('.');
                if (idx == -1) // 최상위 부모 path를 지정한 매핑에 대해서만 매핑 처리.
                {
                    Object mapValue = mapping.getValue();
                    EnBeanUtility.setFieldValueDrillDown(value, mapping.target, mapValue, true);
                    if (logger != null && logger.isDebug()) {
                        logger.debug(Messages.getString("Transformer.constParsed", mapping.target, mapValue));
                    }
                }
            }
            return value;
        }
        return value;
    }

    /**
     * 전송 전문 구성의 변환된 데이터에서 헤더 변수를 제거하여 반환.
     * @param value transform에 의해 데이터가 설정된 Map
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    protected Map<String, Object> endTransform(Map<String, Object> value, TransformationMonitor monitor) throws Exception {
        String headerName = getHeaderVarName();
        value.remove(headerName);
        return value;
    }

    /**
     * Listener 객체 생성.
     * @param valueTable 실제 값들이 저자오디는 Map.
     * @param monitor progress 처리 객체.
     * @exception Exception valueTable  header Map 설정 시 에러 발생.
     * @return listener 최종 생것ㅇ 된 Listener 객체.
     */
    private Listener makeListener(Map<String, Object> valueTable, TransformationMonitor monitor) throws Exception {
        clearVariableTables(mappingTable);
        clearVariableTables(autoMappingTable);
        final Listener listener = new Listener(valueTable, monitor);
        // Header fields are fed to mappings as variables before any source event, so a mapping
        // that combines a header field with a source field fires once the source value arrives.
        if (this.headerInfos != null && mappingTable != null) {
            String hName = headerVarName;
            if (hName == null) {
                hName = HEADER_VAR_NAME;
            }
            for (HeaderInfo hInfo : this.headerInfos) {
                String path = hName + "." + hInfo.name;
                Object value = EnBeanUtility.getFieldValueDrillDown(valueTable, path, false);
                Mapping[] mappings = mappingTable.get(path);
                if (mappings == null) {
                    continue;
                }
                for (Mapping map : mappings) {
                    map.setVariable(path, value, null, valueTable, listener.holdValueTable, listener, monitor);
                    if (monitor != null) {
                        if (monitor.isStoped()) {
                            throw new TransformationCancelException();
                        }
                        monitor.processing(Messages.getString("Transformer.headerParsed", hInfo.name, map.target));
                    }
                }
            }
            return listener;
        }
        return listener;
    }

    /**
     * 매핑들의 변수 값을 비운다.
     * @param table 매핑 테이블.
     */
    private void clearVariableTables(Map<String, Mapping[]> table) {
        if (table == null) {
            return;
        }
        for (Mapping[] ms : table.values()) {
            for (Mapping m : ms) {
                if (m.variableTable != null && m.variableNames != null) {
                    for (String name : m.variableNames) {
                        m.variableTable.put(name, null);
                    }
                }
            }
        }
    }

    /**
     * XML을 처리.
     * @param is XML을 담은 입력스트림.
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param valueTable Transform 처리 완료 시 데이터를 담기 위한 Map
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    private void transformXml(InputStream is, String encoding, Map<String, Object> valueTable, TransformationMonitor monitor) throws Exception {
        final Listener listener = makeListener(valueTable, monitor);
        InputSource xmlSource = new InputSource(is);
        if (!EnUtility.isBlank(encoding)) {
            xmlSource.setEncoding(encoding);
        }
        EnSAXParser parser = new EnSAXParser(xmlSource) {

            private final StringBuffer textBuffer = new StringBuffer();

            // Paths are joined with '.' (set before parse) to match the dotted layout paths.
            protected boolean isAbsolutePath() {
                return false;
            }

            /**
             * xml 파싱을 시작 태그를 만났을 때
             * @param path path.
             * @param qName 요소 명.
             * @param attributes 요소 Attributes.
             * @throws SAXException 요소 Attributes에 이상이 있을 경우.
             * @see kr.obnetec.xml.EnSAXParser#elementStart(String, String, Attributes)
             */
            protected void elementStart(String path, String qName, Attributes attributes) throws SAXException {
                super.elementStart(path, qName, attributes);
                // The buffer is reset at every start tag and end tag. Text before a child element
                // is therefore dropped, and only text after the last child tag reaches the parent.
                textBuffer.delete(0, textBuffer.length());
                listener.startGroup(path, qName, null);
                int ac = attributes.getLength();
                for (int i = 0; i < ac; i++) {
                    String aName = attributes.getQName(i);
                    String aValue = attributes.getValue(i);
                    listener.value(path + "." + aName, aName, null, aValue, true);
                }
            }

            /**
             * xml 파싱을 끝 태그를 만났을 때
             * @param path path.
             * @param qName 요소 명.
             * @throws SAXException 필수 설정 값이 없는 경우.
             * @see kr.obnetec.xml.EnSAXParser#elementEnd(String, String)
             */
            protected void elementEnd(String path, String qName) throws SAXException {
                super.elementEnd(path, qName);
                if (textBuffer.length() > 0) {
                    String textValue = textBuffer.toString();
                    if (!EnUtility.isBlank(textValue)) {
                        // Blank text is never reported. Text is sent as path + "." with an empty
                        // name.
                        listener.value(path + ".", "", null, textValue, true);
                    }
                }
                textBuffer.delete(0, textBuffer.length());
                listener.endGroup(path, qName);
            }

            /**
             * 문자열 내용이 반환되었을 때.
             * @param ch 문자열이 들어있는 배열.
             * @param start 배열 시작 인덱스.
             * @param length 배열 길이.
             * @throws SAXException 호출 부에서 작업 도중 Exception 처리 실패 등.
             * @see kr.obnetec.xml.EnSAXParser#characters(char[], int, int)
             */
            public void characters(char[] ch, int start, int length) throws SAXException {
                super.characters(ch, start, length);
                textBuffer.append(new String(ch, start, length));
            }

        };
        try {
            parser.setPathSeparator('.');
            parser.parse(false);
            listener.end();
        } catch (TransformationCancelException e) {
            if (monitor != null) {
                monitor.processing(Messages.getString("Transformer.processCanceled"));
            }
        }
    }

    /**
     * JSON을 처리.
     * @param is JSON을 담은 입력스트림.
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param valueTable Transform 처리 완료 시 데이터를 담기 위한 Map
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    private void transformJson(InputStream is, String encoding, Map<String, Object> valueTable, TransformationMonitor monitor) throws Exception {
        final Listener listener = makeListener(valueTable, monitor);
        Gson gson = new Gson();
        gson.setMakeResultSkip(false);
        JsonListener jl = new JsonListener(is, encoding) {

            /**
             * json 파싱 중 json 객체가 만들어졌을 때 호출되는 메서드. json 객체 구성.
             * @param path path.
             * @param name 변수명.
             * @param arrayIndex 그룹의 index.
             */
            protected void startField(String path, String name, int[] arrayIndex) {
                super.startField(path, name, arrayIndex);
                // Groups get no array index, while values receive it.
                listener.startGroup(path, name, null);
            }

            /**
             * String이 파싱된 이후 호출되는 메서드. json String 값 구성.
             * @param path path.
             * @param name 변수명.
             * @param arrayIndex 그룹의 index.
             * @param value 값.
             */
            protected void nextValue(String path, String name, int[] arrayIndex, Object value) {
                listener.value(path, name, arrayIndex, value, true);
            }

            /**
             * json 파싱 중 json 객체가 종료되었을 때 호출되는 메서드. json 객체 구성.
             * @param path path.
             * @param name 변수명.
             * @param arrayIndex 그룹의 index.
             */
            protected void endField(String path, String name, int[] arrayIndex) {
                super.endField(path, name, arrayIndex);
                listener.endGroup(path, name);
            }
        };
        try {
            gson.fromJson(jl, Object.class);
            listener.end();
        } catch (TransformationCancelException e) {
            if (monitor != null) {
                monitor.processing(Messages.getString("Transformer.processCanceled"));
            }
        }
    }

    /**
     * STREAM을 처리.
     * @param is STREAM을 담은 입력스트림.
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param valueTable Transform 처리 완료 시 데이터를 담기 위한 Map
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    private void transformStream(InputStream is, String encoding, Map<String, Object> valueTable, TransformationMonitor monitor) throws Exception {
        final Listener listener = makeListener(valueTable, monitor);
        PacketHandler handler = new PacketHandler();
        // Only the source format element is shared; a fresh PacketHandler carries this listener.
        // Events with a blank path are skipped.
        handler.setFormatElement(sourcePackethandler.getFormatElement());
        handler.setParseListener(new ParseListener() {
            public void startGroup(String path, String name) {
                if (!EnUtility.isBlank(path)) {
                    listener.startGroup(path, name, null);
                }
            }

            public void field(String path, String name, Object value) {
                if (!EnUtility.isBlank(path)) {
                    listener.value(path, name, null, value, true);
                }
            }

            public void endGroup(String path, String name) {
                if (!EnUtility.isBlank(path)) {
                    listener.endGroup(path, name);
                }
            }
        });
        try {
            handler.parseStream(is, encoding);
            listener.end();
        } catch (ParseException e) {
            // Cancellation thrown inside the listener arrives wrapped in ParseException. Only that
            // case is swallowed; every other parse error is rethrown.
            if (!(e.getCause() instanceof TransformationCancelException)) {
                throw e;
            }
            if (monitor != null) {
                monitor.processing(Messages.getString("Transformer.processCanceled"));
            }
        }
    }

    /**
     * FORM_DATA를 처리.
     * @param is FORM_DATA를 담은 입력스트림
     * @param encoding 입력스트림 인코딩 문자셋 명. null 가능.
     * @param valueTable Transform 처리 완료 시 데이터를 담기 위한 Map
     * @param monitor 처리 상태 통지.
     * @throws Exception Transform 처리 중 exception 발생시
     */
    private void transformForm(InputStream is, String encoding, final Map<String, Object> valueTable, TransformationMonitor monitor) throws Exception {
        final Listener listener = makeListener(valueTable, monitor);
        PacketHandler handler = new PacketHandler();
        handler.setFormatElement(sourcePackethandler.getFormatElement());
        handler.setParseListener(new ParseListener() {
            public void startGroup(String path, String name) {
                if (!EnUtility.isBlank(path)) {
                    listener.startGroup(path, name, null);
                }
            }

            public void field(String path, String name, Object value) {
                if (!EnUtility.isBlank(path)) {
                    listener.value(path, name, null, value, true);
                }
            }

            public void endGroup(String path, String name) {
                if (!EnUtility.isBlank(path)) {
                    listener.endGroup(path, name);
                }
            }
        });
        try {
            handler.parseForm(is, encoding);
            listener.end();
        } catch (ParseException e) {
            if (!(e.getCause() instanceof TransformationCancelException)) {
                throw e;
            }
            if (monitor != null) {
                monitor.processing(Messages.getString("Transformer.processCanceled"));
            }
        }
    }

    /**
     * path에 해당하는 경로의 자원이 존재하는지 여부.
     * @param path 자원에 대한 경로나 전체 문자열.
     * @return path에 해당하는 경로의 자원이 존재하는지 여부.
     * @see kr.obnetec.util.EnUtility#existResource(Object, String, String)
     */
    public boolean existTransform(String path) {
        return EnUtility.existResource(getResourceLocator(), getDocumentPath(), path);
    }

    /**
     * path에 해당하는 경로의 자원을 읽어와 내용을 바이트 배열을 반환.
     * @param path 자원에 대한 경로나 전체 문자열.
     * @return path에 해당하는 경로의 자원 내용을 바이트 배열.
     * @throws IOException 입출력 오류.
     */
    public byte[] getContents(String path) throws IOException {
        InputStream is = null;
        try {
            is = EnUtility.findResource(getResourceLocator(), getDocumentPath(), path);
            if (is == null) {
                return null;
            }
            return is.readAllBytes();
        } finally {
            if (is != null) {
                try {
                    // Errors while closing are ignored so they cannot replace the read result.
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 입력 전문 정의 xml 파일 경로.
     * @return 입력 전문 정의 xml 파일 경로.
     */
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * 출력 전문 정의 xml 파일 경로.
     * @return 출력 전문 정의 xml 파일 경로.
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Transformation 버전 반환.
     * @return Transformation 버전.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Mapping 목록 갯수 반환.
     * @return Mapping 목록 갯수.
     */
    public int getMappingCount() {
        // Counts distinct variable names in mappingTable, not mappings. Const mappings are not
        // included.
        return mappingTable != null ? mappingTable.size() : 0;
    }

    /**
     * 변수명 설정 없는 mapping 갯수 반환.
     * @return 변수명 설정 없는 mapping 갯수.
     */
    public int getConstMappingCount() {
        return constMappings != null ? constMappings.length : 0;
    }

    /**
     * source와 target에 모두 변수명으로 기술된 수동 매핑 전체 갯수 반환.
     * @return source와 target에 모두 변수명으로 기술된 수동 매핑 전체 갯수.
     */
    public int getAllMappingCount() {
        return getConstMappingCount() + getMappingCount();
    }

    /**
     * 매핑 설정 없이 source와 target에 동일한 경로에 대한 자동 매핑 사용 여부.
     * @return 매핑 설정 없이 source와 target에 동일한 경로에 대한 자동 매핑 사용 여부.
     */
    public boolean isAutoMapping() {
        return autoMapping;
    }

    /**
     * 매핑 설정 없이 source와 target에 동일한 경로에 대한 자동 매핑 사용 여부 설정.
     * @param autoMapping 매핑 설정 없이 source와 target에 동일한 경로에 대한 자동 매핑 사용 여부.
     */
    public void setAutoMapping(boolean autoMapping) {
        this.autoMapping = autoMapping;
    }

    /**
     * 정의된 정보로 표현한 문자열.
     * @return 정의된 정보로 표현한 문자열.
     * @see kr.obnetec.packet.Transformer#toStringShort()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Transformer_").append(version).append("@").append(EnUtility.getObjectID(this)).append("[").append(sourcePath != null ? sourcePath : "").append("]-->[").append(
                targetPath != null ? targetPath : "").append("]");
        return buffer.toString();
    }

    /**
     * [source path]-->[target path]로 표현한 문자열.
     * @return [source path]-->[target path]로 표현한 문자열.
     * @see kr.obnetec.packet.Transformer#toString()
     */
    public String toStringShort() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(sourcePath != null ? sourcePath : "").append("-->").append(targetPath != null ? targetPath : "");
        return buffer.toString();
    }

    /**
     * 전송 헤더 정보를 담은 변수명 반환.
     * @return 전송 헤더 정보를 담은 변수명.
     */
    public String getHeaderVarName() {
        return EnUtility.isBlank(headerVarName) ? HEADER_VAR_NAME : headerVarName;
    }

    /**
     * 전송 헤더 정보를 담은 변수명 설정.
     * @param headerVarName 전송 헤더 정보를 담은 변수명.
     */
    public void setHeaderVarName(String headerVarName) {
        this.headerVarName = headerVarName;
    }

    /**
     * 입력 전문의 Packet Handler 반환.
     * @return 입력 전문의 Packet Handler.
     */
    public PacketHandler getSourcePackethandler() {
        return sourcePackethandler;
    }

    /**
     * 출력 전문의 Packet Handler 반환.
     * @return 출력 전문의 Packet Handler.
     */
    public PacketHandler getTargetPacketHandler() {
        return targetPacketHandler;
    }

    /**
     * source 전문의 데이터 레이아웃(content)을 기준으로 할지 여부.
     * @return source 전문의 데이터 레이아웃을 기준으로 할지 여부.
     */
    public boolean isSourceIsContent() {
        return sourceIsContent;
    }

    /**
     * transform에 대한 설명.
     * @return transform에 대한 설명.
     */
    public String getDescription() {
        return description;
    }

    /**
     * path에 해당 확장자가 설정되지 않았다면 확장자를 붙여서 반환.
     * @param path 경로.
     * @return path에 해당 확장자가 설정되지 않았다면 확장자를 붙여서 반환.
     */
    public static final String getPath(String path) {
        if (EnUtility.isBlank(path)) {
            return path;
        }
        // Any '.' counts as an extension. Example: "order" gives "order.trs", while "order.xml" is
        // kept as is.
        int idx = path.lastIndexOf('.');
        if (idx != -1) {
            return path;
        }
        return path + SUFFIX;
    }
}
