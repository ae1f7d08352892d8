package kr.obnetec.common;

import java.io.Serializable;

/**
 * Null에 해당하는 객체를 정의한다.
 * 이 객체를 직렬화하여 사용하면 실제 null값과 혼용되지 않도록 사용할 수 있다. 
 */
public class Null implements Serializable {
	/**
	 * Lets a stored value be told apart from an absent, real null.
	 */
	static final long serialVersionUID = 8928566221948620526L;
}
