package kr.obnetec.common;

import java.util.ArrayList;

/**
 * 다중값을 저장하는 리스트 클래스를 정의한다.
 */
public class ValueList extends ArrayList<Object> implements Value {
	private Value parent;
	private Object lastElement;
	
	/**
	 * 특정 위치에 객체를 추가한다.
	 * @see java.util.ArrayList#add(int, java.lang.Object)
	 */
	@Override
	public void add(int index, Object element){
		super.add(index, element);
		this.setLastElement(element);
	}
	
	/**
	 * 객체를 추가한다.
	 * @see java.util.ArrayList#add(java.lang.Object)
	 */
	@Override
	public boolean add(Object element){
		if(super.add(element)){
			this.setLastElement(element);
			return true;
		} else return false;
	}
	
	/**
	 * 객체를 설정한다.
	 * @see java.util.ArrayList#set(int, java.lang.Object)
	 */
	@Override
	public Object set(int index, Object element){
		// Replacing an element still counts as the last element set.
		Object old = super.set(index, element);
		this.setLastElement(element);
		return old;
	}
	
	/**
	 * 마지막 객체를 기억한다.
	 */
	private void setLastElement(Object element){
		// A Value element gets this list as its parent; removing the element later does not clear
		// the parent.
		this.lastElement = element;
		if(element instanceof Value){
			((Value)element).setParent(this);
		}
	}

	@Override
	public Object getLastElement() {
		return lastElement;
	}

	@Override
	public Value getParent() {
		return parent;
	}

	@Override
	public void setParent(Value parent) {
		this.parent = parent;
	}	
}
