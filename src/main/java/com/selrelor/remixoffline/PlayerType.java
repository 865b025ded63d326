package com.selrelor.remixoffline;

/**
 * How the audio screens play a track: streamed from its address.
 */
public enum PlayerType {
	STREAM
}
