/*
 * Runtime field annotation describing a configurable attribute: its display name, whether it is
 * required, an optional data domain, and whether the flow context may supply its value.
 */
package com.callevex.power.data.quality.component.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Attribute {
    /**
     * 用于展示的名称
     */
    String name();

    /**
     * 表示该字段的值是否必须填写,默认为必填
     */
    boolean required() default true;

    /**
     * 每个字段对应一个数据域，如果没有配置表示该字段不需要从数据域选择
     */
    String domain() default "";

    /**
     * boolean 表示该字段是否可以从流程成果中获取，true可以
     */
    boolean fromContext();
}
