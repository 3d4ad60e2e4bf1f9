package com.valdanix.device.data.exception;

/**
 * Stand-in for the platform's data service failure.
 */
public class DeviceDataServiceException extends RuntimeException {
    public DeviceDataServiceException(Throwable cause) {
        super(cause);
    }
}
