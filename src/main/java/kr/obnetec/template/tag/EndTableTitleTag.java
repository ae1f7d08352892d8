package kr.obnetec.template.tag;

/**
 * 테이블타이틀엔드태그입니다.
 * 테이블태그의 범위를 마무리합니다.
 * <br/><br/><strong>범위태그</strong>로 <strong>컨트롤태그</strong>입니다.<br/>
 * 테이블 엔드태그(end table or tfoot)와 동일한 태그입니다.
 * <br/><br/>
 * <p><b>[사용법]</b><br><br>
 * 테이블 모양으로 출력합니다. &lt;table&gt;태그로 감싸준후 &lt;tr&gt;태그로 라인을 구분하고 &lt;td&gt;로 셀을 입력합니다.
 * &lt;thead&gt;, &lt;tbody&gt;, &lt;tfoot&gt;태그를 통해 제목과 본문, 합계를 구분할 수 있습니다.<br><br>
 *<%= templateStartTag %>table<%= templateEndTag %><br>
 *<%= templateStartTag %>thead<%= templateEndTag %><br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60tr&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60th&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;head<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60/th&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60/tr&#62<br>
 *<%= templateStartTag %>end thead<%= templateEndTag %><br>
 *<%= templateStartTag %>tbody<%= templateEndTag %><br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60tr&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60td&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;This is table<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60/td&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60/tr&#62<br>
 *<%= templateStartTag %>end tbody<%= templateEndTag %><br>
 *<%= templateStartTag %>tfoot<%= templateEndTag %><br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60tr&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60td&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;foot<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&#60/td&#62<br>
 *&nbsp;&nbsp;&nbsp;&nbsp;&#60/tr&#62<br>
 *<%= templateStartTag %>end tfoot<%= templateEndTag %>
 *<%= templateStartTag %>end table<%= templateEndTag %>
 *</p>
 *
 */
public class EndTableTitleTag extends EndTableTag {
	/**
	 * These flags are the same values that EndTableTag already sets. The parent check, the child
	 * flag and the printing all come from EndTableTag, so this tag also closes only a TableTag.
	 */
	public EndTableTitleTag() {
		// EndTableTag 의 동작을 그대로 사용함
		control = true;
    	topLevel = true;
    }
}
