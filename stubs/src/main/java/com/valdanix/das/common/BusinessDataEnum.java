package com.valdanix.das.common;

/**
 * Stand-in for the platform's business data kinds; the programs only pass null for it.
 */
public enum BusinessDataEnum {
}
