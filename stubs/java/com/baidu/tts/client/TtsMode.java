// Stand-in for the Baidu TTS SDK's TtsMode (the real SDK is not served here).
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
