/*
 * A ValueMap carrying a title object, which toString prints in place of the map entries.
 */
package kr.obnetec.common;

import java.util.Map;

/**
 * 제목이 있는 Map 클래스를 정의한다.
 */
public class TitledMap extends ValueMap {

	/**
	 * 제목을 저장한다.
	 */
	private Object title;

	public TitledMap(){
		this(null);
	}

	public TitledMap(Object title){
		super();

		this.title = title;
	}

	public TitledMap(Object title, Map<String, Object> map){
		super();

		this.title = title;
		// A ValueMap source also copies its aliases and text values; null leaves the map empty.
		if(map != null) this.putAll(map);
	}

	public Object getTitle(){
		return title;
	}

	public void setTitle(Object title){
		this.title = title;
	}

	@Override
	public String toString(){
		// A null title prints as an empty string.
		return (title != null) ? title.toString() : "";
	}
}
