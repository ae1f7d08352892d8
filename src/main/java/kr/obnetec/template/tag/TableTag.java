package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;

import kr.obnetec.sql.DBRowSet;
import kr.obnetec.sql.RowSet;
import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;
import kr.obnetec.util.EnUtility;

/**
 * 데이터를 표로 출력하기 위한 태그
 * <p><b>Example: table</b></p>
 * <pre>
 * [.SQL:query/]
 * select * from employee order by SNO ASC
 * [./SQL]
 * === TABLE Type-1 ===
 * [?table var="query"] 
 * [?print value="SNO"/?] : [?print value="ENAME" /?] (
 * [?print value="ENAME.toLowerCase()" /?], 
 * [?print value="SNAME.equals('Manager') ? 'Mg': 'Others'"  /?]
 * )
 * [?/table]
 * === TABLE Type-2 ===
 * [?table var="query2" fetchsize="2" skipcount="10" getcount="2"]
 * ( [?print value="SNO"  /?] ) 
 * [?print value="ENAME"  /?] 
 * [?/table]
 * </pre>
 * @see AbstractTag
 * @see RangeTag
 */
public class TableTag extends RangeTag {
    /** <b>fetchsize</b> 속성 정보 */
    protected static TagAttribute ATTR_FETCH_SIZE = new TagAttribute("fetchsize", false, 1, null);
    /** <b>skipcount</b> 속성 정보 */
    protected static TagAttribute ATTR_SKIP_COUNT = new TagAttribute("skipcount", false, 1, null);
    /** <b>getcount</b> 속성 정보 */
    protected static TagAttribute ATTR_GET_COUNT = new TagAttribute("getcount", false, 1, null);
    /** <b>reset</b> 속성 정보 */
    protected static TagAttribute ATTR_GET_RESET = new TagAttribute("reset", false, 0, new String[]{"true", "false"});
    
    /** TableTag 객체 생성자 */
	public TableTag() {
		control = true;
		topLevel = true;
	}
	

    /** 속성 정보를 가져옴 */
	public TagAttribute[] getAttributeInfomation() {
		return new TagAttribute[] { ATTR_FETCH_SIZE, ATTR_SKIP_COUNT, ATTR_GET_COUNT };
	}
	
	/** DBRowSet 객체를 조회/출력한다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		
		TemplateContext context = dataMap.getContext();
        try {
            // Only a body made of exactly one child group is rendered. Any other count prints just
            // preText.
            if(childTags.size() != 1) return;

            ArrayList<?> child = (ArrayList<?>)childTags.get(0);
            //출력할 결과 셋을 가져옴
            Object value = getTagValue(dataMap);
            if(value == null)
                return;
            if(!(value instanceof ResultSet))
                throw new TemplateException("[" + name + "] is invalid table! - Varibale:  " + value.getClass().getName(), this);
            
            ResultSet rset = (ResultSet)value;
            RowSet eset = null;
            // A RowSet is used as given, so fetchsize, skipcount and getcount apply only when a
            // plain ResultSet is wrapped in a DBRowSet. When these are absent the defaults are
            // fetch size 0, skip -1 and get -1.
            if(!(rset instanceof RowSet)) { //값이 RowSet 형이 아닌 경우 DBRowSet으로 변환
                int fSize = 0;
                int skip = -1;
                int get = -1;
                
                Number temp = ATTR_FETCH_SIZE.getNumber(props);
                if(temp != null) fSize = temp.intValue();
                temp = ATTR_SKIP_COUNT.getNumber(props);
                if(temp != null) skip = temp.intValue();
                temp = ATTR_GET_COUNT.getNumber(props);
                if(temp != null) get = temp.intValue();
                
                try {
                    eset = new DBRowSet(rset, skip, get, fSize);
                } catch(Exception e) {
                    throw new TemplateException("Fetch fail!", e, this);
                }
            } else { //값이 RowSet형인 경우 처리
                eset = (RowSet)rset;
            }
            
            // Quotes are removed before the comparison, and only the exact lowercase "true"
            // rewinds. Otherwise a RowSet is read from its current cursor position.
            String resetValue = ATTR_GET_RESET.getString(props);
            resetValue = EnUtility.removeQuartMark(resetValue);
            //reset 속성이 true이면 커서를 처음 이전으로 되돌림
            if("true".equals(resetValue)) eset.beforeFirst();

            TemplateData rsetMap = dataMap.makeChildTemplateData();
            int seqNo = 1;
            //결과 셋을 순회하려 태그를 출력
            while(eset.next()) {
                // Clearing prevents columns from the previous row from leaking. Column indexes are
                // 1-based, as in JDBC.
                rsetMap.clear();

                //DBRow 요소를 템플릿 변수에 대입
                for(int i = 1; i <= eset.getColumnCount(); i++)
                    rsetMap.put(eset.getColumn(i).getName(), eset.getObject(i));
                //rownum 변수에 대하여 순서값을 재설정
                rsetMap.put("rownum", seqNo);
                // rownum is 1-based. Both rownum and rowData are written after the columns, so
                // they override any columns with those names.
                rsetMap.put("rowData", eset.getRowValues());
                
                //자식 태그를 이용하여 본문의 내용을 출력
                for(int i = 0; i < child.size(); i++) {
                    // The continue flag is consumed and ends only the current row. The return flag
                    // is left set for enclosing tags.
                    if(context.isContinueFlag()) {
                        context.unsetContinueFlag();
                        break;
                    }
                    if(context.isBreakFlag())
                        break;
                    if(context.isReturnFlag())
                        return;
                    ((AbstractTag)child.get(i)).printTag(out, rsetMap);
                }
                // On break the flag is cleared and the method returns, which ends the row loop the
                // same way IterationTag's break does.
                if(context.isBreakFlag()) {
                    context.unsetBreakFlag();
                    return;
                }

                seqNo++;
            }
        } catch (TemplateException e) {
            throw new TemplateException(e, this);
        } catch (Exception e) {
            throw new TemplateException("Unknown error!", e, this);
        }
    }
}
