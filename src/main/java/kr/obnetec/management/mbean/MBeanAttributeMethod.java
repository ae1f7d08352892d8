package kr.obnetec.management.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This for EnResourceMBean. This can be used on a method that has an MBean
 * attribute setter or getter name. ex) get, is, set..
 * 
 * @see EnResourceMBean
 * 
 */
@Target( ElementType.METHOD )
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanAttributeMethod {

	/**
	 * Description of attribute
	 */
	String desc() default ""; //$NON-NLS-1$
}
