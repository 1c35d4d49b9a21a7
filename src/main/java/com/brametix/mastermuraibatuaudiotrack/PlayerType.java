package com.brametix.mastermuraibatuaudiotrack;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
