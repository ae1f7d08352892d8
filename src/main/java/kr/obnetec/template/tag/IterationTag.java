package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kr.obnetec.template.TemplateContext;
import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * Collection(List)를 반복문으로 출력하기 위한 태그
 * <p><b>Example</b></p>
 * <pre>
 * Index : [?iteration var="temp"]
 * [?print value="index"  /?] : 
 * [?print value="value"  /?] (
 * [?print /?])
 * [?/iteration]
 * </pre>
 * @see AbstractTag
 * @see RangeTag
 */
public class IterationTag extends RangeTag {
	/** IterationTag 객체 생성자 */
	public IterationTag() {
		control = true;
		topLevel = true;
	}
	
	/**
	 * {@inheritDoc}
	 * <pre>
	 * Collection 또는 배열의 각 요소를 value, 순번을 index 변수에 넣으면서 자식 태그 그룹을 반복 출력
	 * </pre>
	 * @see TableTag#printTag(PrintWriter, TemplateData)
	 */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
		out.print(preText);
		
		TemplateContext context = dataMap.getContext();

		// Only a body made of exactly one child group is rendered. Any other count prints just
		// preText.
		if(childTags.size() != 1) return;

		ArrayList<?> child = (ArrayList<?>)childTags.get(0);
		
		//반복할 대상 값을 가져옴
		Object value = getTagValue(dataMap);
		if(value == null) return;

		// Arrays of any element type, primitives included, are copied into a list through
		// reflection. Any other non-Collection value is an error.
		if(!(value instanceof Collection)) {
			if(!value.getClass().isArray()) throw new TemplateException("[" + name + "] is invalid iterator! - Type: " + value.getClass().getName(), this);
			int length = Array.getLength(value);
			ArrayList<Object> list = new ArrayList<Object>(length);
			for(int i = 0; i < length; i++) list.add(Array.get(value, i));
			value = list;
		}
		
		Collection<?> collection = (Collection<?>)value;
		if(collection.isEmpty()) return;
		
		try {
			// One child data map is reused for every element and cleared on each pass, so the
			// previous element's variables do not leak.
			TemplateData rsetMap = dataMap.makeChildTemplateData();
			int seqNo = 0;
			//결과 셋을 순회하려 태그를 출력
			Iterator<?> iter = collection.iterator();
			while(iter.hasNext()) {
				rsetMap.clear();
				rsetMap.put("value", iter.next());
				// index is zero-based, whereas TableTag's rownum starts at 1.
				rsetMap.put("index", seqNo);
				//자식 태그를 이용하여 본문의 내용을 출력
				for(int i = 0; i < child.size(); i++) {
				    // The continue flag is consumed here and ends only the current element. The
				    // break flag is cleared after the inner loop and stops iteration. The return
				    // flag is left set so enclosing tags stop too.
				    if(context.isContinueFlag()) {
				        context.unsetContinueFlag();
				        break;
				    }
					if(context.isBreakFlag()) break;
					if(context.isReturnFlag()) return;
					((AbstractTag)child.get(i)).printTag(out, rsetMap);
				}
				if(context.isBreakFlag()) {
				    context.unsetBreakFlag();
				    break;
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
