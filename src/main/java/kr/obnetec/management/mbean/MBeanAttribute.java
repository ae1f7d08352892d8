package kr.obnetec.management.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This for EnResourceMBean. This can be used for MBean attribute field.
 * 
 * @see EnResourceMBean
 * 
 */
@Target( { ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MBeanAttribute {

	/**
	 * Description of attribute
	 */
	String desc() default ""; //$NON-NLS-1$
}
