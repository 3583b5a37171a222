/*
 * Marks an intercept parameter that InterceptorClassNameBinder fills with a fixed class-name
 * string; runtime retention lets Byte Buddy read it.
 */
package tornetia.javaagent.bootstrap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface InterceptorClassName {
}
