package kr.obnetec.template.tag;

import java.io.PrintWriter;
import java.util.ArrayList;

import kr.obnetec.template.TemplateData;
import kr.obnetec.template.TemplateException;

/**
 * 루프성 구문이나 테이블 구문처럼 범위를 가지는 구문을 위한 태그.
 * 속성(Property)은 하나의 변수를 가지고, 자식 태그 리스트(childTags Array)를 가진다.
 */
public class RangeTag extends AbstractTag {
	/** 구문이 오픈되었는지 여부 */
	public boolean open = true;
	/** 자식 범위에 포함될 구문(태그)를 포함하는 배열 */
	public ArrayList<Object> childTags = new ArrayList<Object>();
	
	/** 구문을 소유하는 상태가 되도록 설정 */
	public void open() {
		// open starts out true, so a new range tag already counts as open before this is called.
		this.open = true;
	}

	/**
	 * 현재 구분이 종료 되었다는 의미
	 * @throws TemplateException
	 */
	public void close() throws TemplateException {
		// This only clears the flag. It never throws here despite the declaration.
		open = false;
	}
	
	/**
	 * 태그 구문이 열려있는 것이 있는지 여부를 확인
	 * @return 현재 구문이 오픈되면 TRUE 아니면 FALSE
	 */
	public boolean isOpen() {
		return this.open;
	}
	
	/** 기본 구현은 아무것도 출력하지 않는다. */
	public void printTag(PrintWriter out, TemplateData dataMap) throws TemplateException {
	}
}
