package kr.obnetec.stream.multipart;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kr.obnetec.util.EnUtility;

/**
 * Header and body of one part. Headers are kept as raw "name: value" lines in insertion order, and
 * they are written in that order.
 */
public class MultipartData {
    
    protected static final String HEADER_NAME_CONTENT_TYPE = "Content-Type";

    /**
     * Single-byte encoding: each header character below 256 becomes exactly one byte, so the
     * header's byte length equals its character count.
     */
    protected static final String ENCODING = "iso-8859-1";

    protected static final byte CR = (byte) 0x0d;

    protected static final byte LF = (byte) 0x0a;

    protected static final char[] FIELD_SEPA = new char[] { CR, LF };

    protected static final String HEADER_SEPA = ": ";

    protected List<String> headerValues;

    protected Object content;

    protected String contentType;

    /**
     * Stays zero in this class; subclasses set it from their content.
     */
    protected long contentLength;

    public MultipartData() {
    }

    /**
     * <pre>
     * Instantiates a new multipart data.
     * </pre>
     * 
     * @param content the content
     * @param contentType the content type
     */
    public MultipartData( Object content, String contentType){
        this.content = content;
        // A null type still adds a Content-Type line, with the value appended as the text null.
        setContentType(contentType);
    }

    /**
     * <pre>
     * 저장하고 있는 컨텐츠 본문을 얻는다.
     * </pre>
     * 
     * @return contents body
     */
    public Object getContent() {
        return this.content;
    }

    /**
     * <pre>
     * Part Length 를 구해서 반환한다.
     * </pre>
     * 
     * @return the part length
     */
    public long getPartLength(){
        // Header bytes include the trailing blank line. Example: one "Content-Type: text/plain"
        // line gives 24 + 2 + 2 = 28 header bytes, so a 100-byte body yields 128.
        return contentLength + this.getHeaderByte().length;
    }

    /**
     * <pre>
     * HTTP Body Part의 Contents 크기를 구해서 반환한다.
     * </pre>
     * 
     * @return the content length
     */
    public long getContentLength(){
        return contentLength;
    }

    
    /**
     * <pre>
     * HTTP Body Part의 Content-Type정보를 저장한다.
     * </pre>
     * 
     * @param type the new content type
     */
    public void setContentType(String type){
        this.contentType = type;
        this.setHeader(HEADER_NAME_CONTENT_TYPE,type);
    }
    
    
    /**
     * <pre>
     * HTTP Body Part의 Content-Type정보를 얻는다.
     * </pre>
     * 
     * @return the content type
     */
    public String getContentType(){
        String type = this.getHeaderValue(HEADER_NAME_CONTENT_TYPE);
        if(type == null)
            return null;
        // Prefers a "type=" segment, passed through removeQuartMark; otherwise returns the first
        // segment trimmed.
        String[] split1 = EnUtility.splitString3(type,';');
        if(split1 == null || split1.length == 0)
            return null;

        for (String e : split1) {
            if(e.startsWith("type=")){
                try {
                    e = EnUtility.replaceString(e, "type=", "");
                    return EnUtility.removeQuartMark(e);
                } catch (Exception e1) {
                    // Ignore
                }
            }
        }
        return split1[0].trim();
    }

    
    /**
     * <pre>
     * HTTP Body Part의 Content-Type에서 charset 문자열을 파싱하여 지정된 Content-Type에 대한 문자 집합을 얻는다.
     * </pre>
     * 
     * @return the content encoding
     */
    public String getContentEncoding(){
        String type = this.getHeaderValue(HEADER_NAME_CONTENT_TYPE);
        if(type != null){
            // The search is case-insensitive, but the value keeps its case, is not trimmed, and
            // runs to the next ';' or the end. Example: "text/plain; charset=UTF-8; q=1" gives
            // "UTF-8".
            int idx = type.toLowerCase().indexOf("charset=");
            if(idx != -1){
                // 8 is the length of "charset=".
                idx += 8;
                int idx2 = type.indexOf(";", idx);
                return type.substring(idx, (idx2 == -1) ? type.length(): idx2);
            }
        }

        return null;
    }

    /**
     * <pre>
     * 주어진 MultipartData에 저장되어 있는 HTTP Body Part{@code multiData} Header 정보를
     * HTTP Body Part의 Header에 추가한다.
     * </pre>
     * 
     * @param multiData - Source Multipart Data
     */
    public void addHeader(MultipartData multiData){
        String[] headerNames = multiData.getHeaderNames();
        if(headerNames == null)
            return;

        // Each name is copied with setHeader, so only the first value of a repeated source header
        // is carried over, replacing any same-named header here.
        for (String e : headerNames) {
            String value = multiData.getHeaderValue( e );
            this.setHeader( e ,value);
        }
    }
    
    /**
     * <pre>
     * 주어진 name/value 쌍을 사용해서 Header정보를 추가한다.
     * </pre>
     * 
     * @param name - Header name
     * @param value - Header value
     */
    public void addHeader(String name, String value){
        // Unlike setHeader, this keeps existing lines with the same name, so repeated headers are
        // allowed. A blank name is ignored.
        if(EnUtility.isBlank(name))
            return;

        if(headerValues == null)
            headerValues = new ArrayList<String>();

        headerValues.add(name+HEADER_SEPA+value);
    }
    
    /**
     * <pre>
     * HTTP Body Part에 주어진 name/value 쌍을 사용해서 Header정보를 저장한다.<br>
     * 주어진 name 에 해당하는 header 값이 존재하면 이를 삭제하고 새로이 추가한다.
     * </pre>
     * 
     * @param name - Header name
     * @param value - Header value
     */
    public void setHeader(String name, String value) {
        if(EnUtility.isBlank(name))
            return;

        // Header List가 생성되지 않았으면 생성한다.
        if(this.headerValues == null){
            this.headerValues = new ArrayList<String>();
        }
        // 기존 값이 존재할경우 삭제한다.
        else{
            // Removal is case-insensitive, so any spelling of the name is replaced by the new
            // line.
            this.removeHeader(name);
        }

        // 새로운 값을 추가한다.
        this.headerValues.add(name+": "+value);
    }
    
    /**
     * <pre>
     * HTTP Body Part에 주어진 name에 해당하는 Header가 추가되어 있는지 확인한다.
     * </pre>
     * 
     * @param name - Header name
     * @return 만약 일치하는 name이 존재한다면 {@code true}를 반환하고 아니면 {@code false}를 반환한다.
     */
    public boolean existHeader(String name){
        if(headerValues == null || EnUtility.isBlank(name)){
            return false;
        }
        
        // Matching uses the whole "name: " prefix, so "Content" does not match "Content-Type".
        String findHeaderStr = (name+HEADER_SEPA).toLowerCase();
        for (int i = headerValues.size() - 1; i >= 0 ; --i) {
            String value = headerValues.get(i);
            if(value.toLowerCase().startsWith(findHeaderStr)){
                return true;
            }
        }

        return false;
    }
    
    /**
     * <pre>
     * HTTP Body Part에 저장되어 있는 주어진 name과 일치하는 header 값을 삭제한다.
     * </pre>
     * 
     * @param name - Header name
     */
    public void removeHeader(String name){
        if(headerValues == null || EnUtility.isBlank(name)){
            return;
        }

        String findHeaderStr = (name+HEADER_SEPA).toLowerCase();
        
        // Iterates backwards so removing an element does not shift the indices still to be
        // visited.
        for (int i = headerValues.size() - 1; i >= 0 ; --i) {
            String value = headerValues.get(i);
            if(value.toLowerCase().startsWith(findHeaderStr)){
                headerValues.remove(i);
            }
        }
    }

    
    /**
     * <pre>
     * HTTP Body Part의 Header Name을 획득한다.
     * </pre>
     * 
     * @return Set HTTP Body Part의 Header Name 배열
     */
    public String[] getHeaderNames() {
        if(headerValues == null)
            return null;

        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < headerValues.size(); i++) {
            String lineStr = headerValues.get(i);
            int split = lineStr.indexOf(HEADER_SEPA);
            if(split != -1){
                // Duplicates are dropped case-sensitively. A line without ": " is returned whole
                // as its name.
                names.add(lineStr.substring(0, split));
            }
            else{
                names.add(lineStr);
            }
        }
        
        return names.toArray(new String[names.size()]);
    }
    
    /**
     * <pre>
     * HTTP Body Part에 저장되어 있는 Header 정보를 획득한다.
     * </pre>
     * 
     * @return Set HTTP Body Part Header 정보
     */
    public String[] getHeaderLines(){
        return headerValues != null ? headerValues.toArray(new String[headerValues.size()]) : null;
    }

    
    /**
     * <pre>
     * HTTP Body Part에 저장되어 있는 Header 정보를 얻는다.
     * </pre>
     * 
     * @return HTTP Body Part에 저장되어 있는 Header 정보
     */
    public String toStringHeader(){
        StringBuffer sb = new StringBuffer();

        if(headerValues != null){
            for (int i = 0; i < headerValues.size(); i++) {
                if(i > 0){
                    // Lines are joined with CRLF and have no trailing separator, unlike
                    // getHeaderText.
                    sb.append(FIELD_SEPA);
                }
                sb.append( headerValues.get(i) );
            }
        }

        return sb.toString();
    }

    
    /**
     * <pre>
     * HTTP Body Part에 주어진 name과 일치하는 Header 정보를 획득한다.
     * </pre>
     * 
     * @param name - Header name
     * @return Set name에 해당되는 header 정보 배열
     */
    public String[] getHeaderValues(String name) {
        if(headerValues == null)
            return null;
        
        // Unlike getHeaderValue, this match is case-sensitive, and equal values are reported once.
        String findHeaderStr = name+HEADER_SEPA;
        LinkedHashSet<String> set = new LinkedHashSet<String>();

        for (int i = 0; i < headerValues.size(); i++) {
            String lineStr = headerValues.get(i);
            if(lineStr.startsWith(findHeaderStr)){
                int split = lineStr.indexOf(HEADER_SEPA);
                if(split != -1){
                    set.add(lineStr.substring(split+HEADER_SEPA.length()));
                }
            }
        }

        return set.toArray(new String[set.size()]);
    }

    
    /**
     * <pre>
     * 주어진 name에 일치하는 Header 정보를 얻는다
     * </pre>
     * 
     * @param name - Header name
     * @return Set name에 해당되는 Header 정보
     */
    public String getHeaderValue(final String name) {
        if(headerValues == null)
            return null;
        
        String findHeaderStr = (name+HEADER_SEPA).toLowerCase();
        
        // Case-insensitive; the first matching line wins when a name repeats.
        for (int i = 0; i < headerValues.size(); i++) {
            String lineStr = headerValues.get(i);
            if(lineStr.toLowerCase().startsWith(findHeaderStr)){
                int split = lineStr.indexOf(HEADER_SEPA);
                if(split != -1){
                    return lineStr.substring(split+HEADER_SEPA.length());
                }
            }
        }
        return null;
    }
    
    /**
     * <pre>
     * HTTP Body Part에 저장되어 있는 Header Line의 개수를 얻는다.
     * </pre>
     * 
     * @return Set Header Line Count
     */
    public int getHeaderValueCount(){
        return (headerValues != null) ?
                headerValues.size() :
                    0;
    }
    
    /**
     * <pre>
     * HTTP Body Part Header 정보를 담고 있는 문자열을 얻는다.
     * </pre>
     * 
     * @return HTTP Body Part Header 값
     */
    public String getHeaderText() {
        StringBuffer sb = new StringBuffer();

        if(headerValues != null){
            for (int i = 0; i < headerValues.size(); i++) {
                sb.append( headerValues.get(i) ).append( FIELD_SEPA );
            }
        }
        // The extra CRLF forms the blank line that ends a part header. With no headers the text is
        // just CRLF.
        sb.append( FIELD_SEPA );

        return sb.toString();
    }

    
    /**
     * <pre>
     * HTTP Body Part Header 정보를 byte 배열로 반환한다.<br>
     * 이 Method는 iso-8859-1 로 인코딩하며, 실패하면 기본 인코딩을 사용한다. <br>
     * 단, encoding을 해서 String형태로 변환시킬경우 Binary Data가 깨질수 있으므로 주의한다.<br>
     * (Header String과 합치기 위해서는 String 형태로 사용해야 하지만 제한적으로만 수행해야한다.)
     * </pre>
     * 
     * @return  byte 타입의 HTTP Body Part Header 정보를 반환한다.
     * @see java.lang.String#getBytes(String)
     */
    public byte[] getHeaderByte(){
        try {
            return this.getHeaderText().getBytes(MultipartData.ENCODING);
        } catch (Exception e1) {
            // The fallback uses the platform default charset, so the byte length may then differ
            // from the character count.
            return this.getHeaderText().getBytes();
        }
    }

    
    /**
     * <pre>
     * MultipartType.Assemble 타입일경우 저장한 InputStream 닫는다.
     * </pre>
     */
    public void close(){
        // Ignore
    }
}
