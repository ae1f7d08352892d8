package kr.obnetec.management.mbean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/****************
 * 다이내믹 MBean의 메소드를 모니터링 및 관리의 대상이 되도록 그 기능에 대한 operation으로 지정한다.
 * 
 */

@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD})
public @interface MBeanOperation {
    // Defaults to empty; runtime retention keeps this readable through reflection.
    String desc() default "";
}
