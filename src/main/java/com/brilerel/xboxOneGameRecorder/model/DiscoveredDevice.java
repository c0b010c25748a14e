package com.brilerel.xboxOneGameRecorder.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A console that answered discovery on the Connect screen.
 */
@Getter
@AllArgsConstructor
public class DiscoveredDevice {
    private final String friendlyName;
    private final String ipAddress;
}
