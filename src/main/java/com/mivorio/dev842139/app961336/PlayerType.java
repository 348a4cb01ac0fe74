/*
 * Names the one way tracks are played; preferences store it by name.
 */
package com.mivorio.dev842139.app961336;

/**
 * How tracks are played: streamed from their uri (the only kind the screens offer).
 */
public enum PlayerType {
	STREAM
}
