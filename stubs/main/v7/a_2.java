// Stand-in for an obfuscated library annotation (v7.a_2) that marks NativeAirborneSpec's methods; it does nothing here.
package v7;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface a_2 {}
