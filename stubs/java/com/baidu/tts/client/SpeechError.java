// Stand-in for the Baidu TTS SDK's SpeechError (the real SDK is not served here): the app reads nothing of it.
package com.baidu.tts.client;

public class SpeechError {
}
