package com.torvalin.Sholawatmuhammadhadiassegaf;

/**
 * How AudioService plays a remote track that has no downloaded copy. Intents and broadcasts carry
 * it as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    /** The remote address is handed to MediaPlayer and played while it arrives. */
    STREAM
}
