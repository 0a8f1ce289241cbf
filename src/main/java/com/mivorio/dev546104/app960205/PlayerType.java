/*
 * Lists the ways a track can be played; streaming is the only one.
 */
package com.mivorio.dev546104.app960205;

/**
 * How the podcast screens play a track; the ordinal is the PLAYER_TYPE extra of AudioService.
 */
public enum PlayerType {
    STREAM
}
