package com.mivorio.dev295341.app463461;

/**
 * Where the player takes its audio from.
 */
public enum SourceType {
    /**
     * This is the only source kind there is.
     */
    STREAM
}
