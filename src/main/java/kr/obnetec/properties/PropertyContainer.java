package kr.obnetec.properties;

/**
 * 프라퍼티를 가지고 있는 object
 * 
 */
public interface PropertyContainer {
	/**
	 * getPropertyInfomation reads a static field with this name, declared on the implementing
	 * class itself, holding a PropertyInfomation array.
	 */
	public static final String PROPERTY_INFO_FIELD_NAME = "PROPERTY_INFOMATION"; //$NON-NLS-1$
	

}
