package kr.obnetec.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

/**
 * 문자열 변수대체 작업을 수행하는 클래스를 정의한다.
 * JSP의 el표기법에서 ${}를 처리하는 클래스로 정의한다. 
 */
public class Substitution {
	private static final String PREFIX = "${";
	private static final String SUFFIX = "}";
	private static final int PREFIX_LENGTH = PREFIX.length();
	private static final int SUFFIX_LENGTH = SUFFIX.length();	
	private String original;
	private boolean blank;
	private int tagCount;
	private List elementList;	// String|Element가 저장된다.

	/**
	 * Blank text is not parsed, so elementList stays null and getText returns the original.
	 */
	public Substitution(String original){
		this.original = original;
		this.blank = EnUtility.isBlank(original);
		if(!blank) this.parseToken(original);
	}
	
	/**
	 * 대상 문자열에 치환된 태그데이터들을 리스트로 반환한다.
	 */
	public List<String> getTagDataList(){
		if(elementList == null) return null;
		ArrayList<String> tagList = new ArrayList<String>(); 
		for(int i = 0; i < elementList.size(); i++){
			Object o = elementList.get(i);
			if(o instanceof Element){
				tagList.add(((Element)o).name);
			}
		}
		return tagList;
	}	

	/**
	 * 내부에 담긴 문자열이 없는지 여부를 확인한다.
	 */
	public boolean isBlank(){
		return this.blank;
	}

	@Override
	public String toString(){
		return this.original;
	}

	/**
	 * 문자열에 포함된 템플릿 기호를 추출하여 태그 정보를 기억한다.
	 */
	public void parseToken(String value){
		ArrayList list = new ArrayList();
		int start = 0;
		int tagStart = -1;
		int tagEnd = -1;
		tagCount = 0;
		// "a${x}b" parses to "a", tag x, "b", with tagCount 1.
		while((tagStart = value.indexOf(PREFIX, start)) != -1){
			if(start != tagStart){
				list.add(value.substring(start, tagStart));
			}
			// A tag ends at the first "}", so "${a}}" yields tag a followed by a literal "}".
			tagEnd = value.indexOf(SUFFIX, tagStart);
			if(tagEnd != -1){
				list.add(new Element(value.substring(tagStart+PREFIX_LENGTH, tagEnd)));
				tagCount++;
			} else {
				// An unclosed "${" ends parsing and the rest, from that "${" on, is kept as plain
				// text: "a${x" gives "a" and "${x".
				start = tagStart;
				break;
			}
			start = tagEnd + SUFFIX_LENGTH;
		}
		if(start < value.length()){
			list.add(value.substring(start));
		}
		if(!list.isEmpty()) this.elementList =list; 
	}

	/**
	 * 태그개수를 반환한다.
	 */
	public int getTagCount(){
		return this.tagCount;
	}

	/**
	 * 문자열 내부에 태그가 포함되었는지 여부를 확인한다.
	 */
	public boolean existTag(){
		if(this.tagCount > 0) return true;
		return false;
	}

	private static class Element {
		private String name;

		private Element(String name){
			this.name = name;
		}
	}

	/**
	 * 주어진 데이터 Map을 이용해 치환을 수행한다.
	 */
	public String getText(Map<String, Object> data){
		if(this.elementList == null) return this.original;
		StringBuffer buffer = new StringBuffer();
		for(Object o : elementList){
			Object strTemp = null;
			if(o instanceof Element){
				Element elt = (Element)o;

				// 데이터에서 치환할 태그의 값을 검색하여 치환한다.
				try{
					strTemp = EnBeanUtility.getFieldValueDrillDown(data, elt.name);
				}catch(Exception e){
					// A failed lookup leaves the tag text in place as "${name}".
					strTemp = PREFIX + elt.name + SUFFIX;
				}
			} else if(o instanceof String){
				strTemp = o;
			}
			// A null value contributes nothing to the result.
			if(strTemp != null) buffer.append(strTemp);
		}
		return buffer.toString();
	}

	/**
	 * 원본 내용을 반환한다.
	 */
	public String getOriginal(){
		return this.original;
	}
}
