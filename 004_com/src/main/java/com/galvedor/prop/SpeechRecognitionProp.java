package com.galvedor.prop;

/**
 * The speech recognition (speech-to-text, for commands and text input) capabilities of a client device, added by the client to its environment ({@link EnvProps}) as the
 * child <code>SpeechRecog</code> when the device supports it.
 */
public class SpeechRecognitionProp extends PropCnr
{
	protected SpeechRecognitionProp()
	{
	}
}
