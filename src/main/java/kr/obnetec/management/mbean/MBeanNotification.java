/*
 * Runtime-retained method annotation whose type and desc elements, both empty by default, mark a
 * dynamic MBean method as a notification.
 */
package kr.obnetec.management.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/****************
 * 동적 MBean의 메소드를 notification으로 지정한다.
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MBeanNotification {
    String type() default "";
    String desc() default "";
}
