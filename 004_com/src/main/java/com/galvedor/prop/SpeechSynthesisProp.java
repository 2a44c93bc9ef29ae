package com.galvedor.prop;

/**
 * The speech synthesis (speech output) capabilities of a client device, added by the client to its environment ({@link EnvProps}) as the
 * child <code>SpeechSynth</code> when the device supports it.
 */
public class SpeechSynthesisProp extends PropCnr
{
	protected SpeechSynthesisProp()
	{
	}
}
