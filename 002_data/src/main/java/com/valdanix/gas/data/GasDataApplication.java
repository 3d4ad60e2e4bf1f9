/*
 * Starts the gas data service as a Spring Boot application rooted at this
 * VortexApplication-annotated class.
 */
package com.valdanix.gas.data;

import com.valdanix.common.VortexApplication;

import org.springframework.boot.SpringApplication;

@VortexApplication
public class GasDataApplication {

    public static void main(String[] args) {
        SpringApplication.run(GasDataApplication.class, args);
    }

}
