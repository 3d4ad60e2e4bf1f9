package com.valdanix.das;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's DAS settings. Both have defaults, since the data program scans
 * this package too.
 */
@Component
public class DasConfig {
    @Value("${das.nodeId:das-1}")
    private String dasNodeId;
    @Value("${das.port:9000}")
    private int port;

    public String getDasNodeId() {
        return dasNodeId;
    }

    public int getPort() {
        return port;
    }
}
