package com.valdanix.gas.das;

import com.valdanix.das.core.IServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;

/**
 * The component scan covers all of com.valdanix so that beans outside this package are registered
 * too.
 */
@SpringBootApplication
@ComponentScan("com.valdanix")
public class GasDasApplication {

	public static void main(String[] args) {
		ApplicationContext ctx = SpringApplication.run(GasDasApplication.class, args);
		// The TCP server is started explicitly after the Spring context is up.
		IServer server =ctx.getBean(Server.class);
		server.start();
	}
}
