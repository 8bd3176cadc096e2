package com.zentera.cloud;

/**
 * What a caller can ask a cloud to list through getOption.
 */
public enum CloudOption {
    /**
     * Names of the provider's regions. Clouds without regions give an empty set.
     */
    REGIONS
}
