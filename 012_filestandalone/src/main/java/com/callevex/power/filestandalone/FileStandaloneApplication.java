package com.callevex.power.filestandalone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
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
}
