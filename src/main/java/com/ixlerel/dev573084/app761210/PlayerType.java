package com.ixlerel.dev573084.app761210;

/**
 * How the player gets remote tracks.
 */
public enum PlayerType {
    /**
     * The only constant, so every remote track is taken as a stream.
     */
    STREAM
}
