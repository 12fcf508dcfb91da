// Stand-in for the Baidu TTS SDK's SpeechSynthesizer (the real SDK is not served here). A speaker, so it hands
// on to the platform's TextToSpeech: each speak() is one utterance; the platform's progress reaches the
// listener on the main thread. Text given before the platform engine is ready waits until it is.
// Utterances ended by stop() report nothing more.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "speaker";
    /** "0".."9", 5 the normal rate. */
    public static final String PARAM_SPEED = "speed";

    private static SpeechSynthesizer instance;

    private final Map<String, String> params = new HashMap<>();
    /** Utterances spoken or waiting and not stopped: id to text. */
    private final Map<String, String> live = new LinkedHashMap<>();
    private final Map<String, String> waiting = new LinkedHashMap<>();
    private Context context;
    private Handler handler;
    private TextToSpeech tts;
    private boolean ready;
    private SpeechSynthesizerListener listener;
    private int nextId;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** The platform engine needs no account. */
    public void setAppId(String appId) {
    }

    public void setApiKey(String apiKey, String secretKey) {
    }

    public void auth(TtsMode mode) {
    }

    public int setParam(String key, String value) {
        params.put(key, value);
        return 0;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    /** Starts a new platform engine on the context given last; text not yet spoken is dropped. */
    public int initTts(TtsMode mode) {
        if (tts != null) {
            tts.shutdown();
        }
        live.clear();
        waiting.clear();
        ready = false;
        handler = new Handler(Looper.getMainLooper());
        final TextToSpeech[] engine = new TextToSpeech[1];
        engine[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tts == engine[0]) {
                            onEngineReady(status == TextToSpeech.SUCCESS);
                        }
                    }
                });
            }
        });
        tts = engine[0];
        tts.setOnUtteranceProgressListener(progressListener);
        return 0;
    }

    /** Speaks the text after anything still speaking; returns 0. */
    public int speak(String text) {
        String id = String.valueOf(nextId++);
        live.put(id, text);
        if (ready) {
            speakNow(id, text);
        } else {
            waiting.put(id, text);
        }
        return 0;
    }

    public int stop() {
        live.clear();
        waiting.clear();
        if (tts != null) {
            tts.stop();
        }
        return 0;
    }

    private void onEngineReady(boolean success) {
        ready = success;
        Map<String, String> queued = new LinkedHashMap<>(waiting);
        waiting.clear();
        for (Map.Entry<String, String> entry : queued.entrySet()) {
            if (success) {
                speakNow(entry.getKey(), entry.getValue());
            } else {
                live.remove(entry.getKey());
                if (listener != null) {
                    listener.onError(entry.getKey(), new SpeechError());
                }
            }
        }
    }

    private void speakNow(String id, String text) {
        String speed = params.get(PARAM_SPEED);
        tts.setSpeechRate(speed == null ? 1f : Math.max(0.1f, Integer.parseInt(speed) / 5f));
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, id);
    }

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(final String id) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (live.containsKey(id) && listener != null) {
                        listener.onSynthesizeStart(id);
                        listener.onSpeechStart(id);
                    }
                }
            });
        }

        @Override
        public void onRangeStart(final String id, final int start, int end, int frame) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (live.containsKey(id) && listener != null) {
                        listener.onSpeechProgressChanged(id, start);
                    }
                }
            });
        }

        @Override
        public void onDone(final String id) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = live.remove(id);
                    if (text != null && listener != null) {
                        listener.onSynthesizeFinish(id);
                        listener.onSpeechProgressChanged(id, text.length());
                        listener.onSpeechFinish(id);
                    }
                }
            });
        }

        @Override
        public void onError(String id) {
            onError(id, TextToSpeech.ERROR);
        }

        @Override
        public void onError(final String id, final int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (live.remove(id) != null && listener != null) {
                        listener.onError(id, new SpeechError());
                    }
                }
            });
        }
    };
}
