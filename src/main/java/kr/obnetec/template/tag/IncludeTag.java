package kr.obnetec.template.tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.util.EnUtility;

/**
 * 템플릿 파일을 포함하기 위한 태그
 */
public class IncludeTag extends AbstractTag {
    /** <b>path</b> 속성 정보 */
    protected static TagAttribute ATTR_PATH = new TagAttribute("path", true, 0, null);

    /**
     * IncludeTag 객체 생성자
     */
    public IncludeTag() {
        control = false;
        topLevel = true;
    }

    /** 속성 정보를 가져옴 */
    public TagAttribute[] getAttributeInfomation() {
        return new TagAttribute[] { ATTR_PATH };
    }
    /**
     * {@inheritDoc}
     * <pre>
     * 해당 템플릿 파일을 읽어 파싱한다. 참조하는 경로가 상대경로
     * 일 경우 현재 파일을 기준으로 한 상대 경로를 생성한다.
     * 상대 경로일 경우에는 경로가 '/'로 시작되는 경로가 아닌 경우와 알파벳+':'가 시작하는
     * 경로가 아닌 경우로 한다.
     * ex) 상대경로 : xxx.jsuf
     * ex) 절대경로 : /xxx.jsuf
     * ex) 절대경로 : D:\xxx.jsuf 
     * </pre>
     * @see TemplateHandler#parseToken
     * @see TemplateHandler#parseTag
     * @throws TemplateException 문법정의 불일치 오류, 서브 템플릿 파일 처리 오류
     * @see AbstractTag#parsed()
     */
    public void parsed() throws TemplateException {
        super.parsed();
        
        String pathStr = ATTR_PATH.getString(props);
        // A blank path includes nothing and raises no error.
        if(EnUtility.isBlank(pathStr)) return;
        
        pathStr = pathStr.trim();
        InputStream is = null;
        try {
            // A path is absolute only when it starts with '/' or with a letter followed by ':', as
            // in "D:\x.jsuf". Anything else resolves against the current template's directory, so
            // "sub.jsuf" included from "/t/main.jsuf" becomes "/t/sub.jsuf".
            if(    !pathStr.startsWith("/") && 
                    (!Character.isLetter(pathStr.charAt(0)) || pathStr.length() < 2 || pathStr.charAt(1) != ':')) {
                pathStr = new File(new File(tHandler.getTemplatePath()).getParentFile(), pathStr).getAbsolutePath();
            }
            is = new FileInputStream(pathStr);
            byte[] data = new byte[is.available()];
            int off = 0, n;
            while(off < data.length && (n = is.read(data, off, data.length - off)) > 0) off += n;
            String tmplStr = new String(data, 0, off);
            
            // The included file is tokenized under its resolved path and merged into the current
            // tag tree at parse time. That is why printTag prints only preText.
            TemplateToken[] tokens = tHandler.parseToken(tmplStr, pathStr);
            tHandler.parseTag(tokens);
        } catch (TemplateException e) {
            throw new TemplateException(e, this);
        } catch (IOException e) {
            throw new TemplateException("Template read fail!" + pathStr, e);
        } finally {
            try {
                // A close failure is ignored so that it cannot replace an exception already thrown
                // from the try block.
                if(is != null) is.close();
            } catch(Exception e) {}
        }
    }
    /** 결과값을 출력 */
    public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
        out.print(preText);
    }
}
