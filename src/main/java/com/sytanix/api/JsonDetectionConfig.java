package com.sytanix.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Carries Jackson's default auto-detection annotation.
 */
@JsonAutoDetect
public final class JsonDetectionConfig {  }
