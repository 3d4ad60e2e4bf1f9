package com.valdanix.das.core;

/**
 * Stand-in for the platform's server interface.
 */
public interface IServer {
    void start();
}
