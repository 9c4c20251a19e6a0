/*
 * Boots the Spring Boot application with scheduled tasks enabled. It also registers a Beetl view
 * resolver, so controllers that return a view name get it rendered through the Beetl template
 * configuration injected by name.
 */
package com.callevex.power.filestandalone;

import org.beetl.ext.spring.BeetlGroupUtilConfiguration;
import org.beetl.ext.spring.BeetlSpringViewResolver;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动器
 */
@SpringBootApplication
@EnableScheduling
public class FileStandaloneApplication {

    public static void main(String[] args) {
        SpringApplication.run(FileStandaloneApplication.class, args);  
    }

    /**
     * Beetl视图解析器：控制器返回的视图名加上.btl后缀，即templates目录下的模版
     */
    @Bean(name = "beetlViewResolver")
    public BeetlSpringViewResolver beetlViewResolver(@Qualifier("beetlConfig") BeetlGroupUtilConfiguration config) {
        BeetlSpringViewResolver resolver = new BeetlSpringViewResolver();
        // Sets the content type on the HTML that Beetl renders, so browsers decode the templates
        // as UTF-8.
        resolver.setContentType("text/html;charset=UTF-8");
        resolver.setSuffix(".btl");
        // Order 0 ranks this resolver ahead of any resolver with a higher order value, so Beetl
        // templates are tried first.
        resolver.setOrder(0);
        resolver.setConfig(config);
        return resolver;
    }
}
