// Stand-in for the Baidu TTS SDK's SpeechError (the real SDK is not served here): code is the platform
// TextToSpeech error code (TextToSpeech.ERROR and its ERROR_* codes).
package com.baidu.tts.client;

public class SpeechError {
    public final int code;
    public final String description;

    SpeechError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
