/*
 * Runtime type annotation giving a component's id, name, icon and category, plus an optional memo
 * that defaults to empty.
 */
package com.callevex.power.data.quality.component.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Component {
  String id();
  String name();
  String icon();
  Category category();
  String memo() default "";
}
