/*
 * Tests speech input and spoken output for the app page. Live recognition needs an installed
 * recognition service and the microphone permission; the app then passes recognizer events to the
 * page as onListening, onPartial and onResult scripts. Without such a service, but with an
 * activity answering ACTION_RECOGNIZE_SPEECH, listen uses the system dialog and reports its result
 * in the same way. Text-to-speech holds the text until the engine reports ready and stays silent
 * for languages the engine lacks.
 */
package com.braleren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 10 and 11: speech recognition and text-to-speech for the app page. */
public class SpeechTest extends AppTest {

    private void onAppPage() throws Exception {
        // Lands on APP itself, so the app page is current; listen is ignored on other pages.
        call("connectLogin", APP, "ann", "pw", false);
    }

    /**
     * Packs recognition hypotheses in the form SpeechRecognizer delivers them for both results and
     * partial results.
     */
    private static Bundle words(String... w) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(w)));
        return b;
    }

    @Test
    public void liveRecognitionAfterMicrophoneGrant() throws Exception {
        // A registered RecognitionService lets the app find a recognizer on the device.
        ComponentName service = new ComponentName(activity, "com.test.Recognizer");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        onAppPage();

        // The first listen only asks for RECORD_AUDIO; recognition starts once the grant comes
        // back through onRequestPermissionsResult with the request code the app asked with.
        call("listen", "de-DE", "Speak");
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(7302, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();

        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("de-DE", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sr.triggerOnReadyForSpeech(new Bundle());
        idle();
        assertTrue(js(), js().endsWith("onListening(true)"));
        sr.triggerOnPartialResults(words("hal"));
        idle();
        assertTrue(js(), js().endsWith("onPartial(\"hal\")"));
        sr.triggerOnResults(words("hallo", "halo"));
        idle();
        // Every hypothesis is passed as a JSON array, together with an empty error string.
        assertTrue(js(), js().endsWith("onResult([\"hallo\",\"halo\"],\"\")"));

        // A language tag that is not accepted, here "bad lang!", falls back to en-US.
        call("listen", "bad lang!", "");
        assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Errors map to a short name, for example ERROR_NETWORK to network, with null results.
        sr.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertTrue(js(), js().endsWith("onResult(null,\"network\")"));

        call("listen", "en-US", "");
        // Stopping a running recognition reports cancelled at once, with no idle needed.
        call("stopListening");
        assertTrue(js(), js().endsWith("onResult(null,\"cancelled\")"));
    }

    @Test
    public void systemDialogWithoutRecognizer() throws Exception {
        // canListen is false with neither a recognizer service nor a resolving activity; one
        // activity for ACTION_RECOGNIZE_SPEECH is enough to make it true.
        assertEquals(false, call("canListen"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        assertEquals(true, call("canListen"));

        call("listen", "en-US", "Speak");   // off the app page: ignored
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        onAppPage();
        // On the app page, listen starts the system dialog for a result and passes the prompt
        // text.
        call("listen", "en-US", "Speak");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("Speak", asked.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello")));
        // The dialog's EXTRA_RESULTS come back through the activity result and produce the same
        // onResult script.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
        idle();
        assertTrue(js(), js().endsWith("onResult([\"hello\"],\"\")"));
    }

    @Test
    public void speakOnceEngineIsReadyAndStop() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // The text waits until onInit reports SUCCESS; then the engine's language is set to the
        // tag's locale and the waiting text is spoken.
        call("speak", "Guten Tag", "de-DE");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Guten Tag", tts.getLastSpokenText());
        assertEquals(Locale.GERMANY, tts.getCurrentLanguage());

        call("speak", "Hello", "xx-XX");   // no voice for it: silent
        assertEquals("Guten Tag", tts.getLastSpokenText());
        // Once the engine is ready, a later speak call talks straight away.
        call("speak", "Wieder", "de-DE");
        assertEquals("Wieder", tts.getLastSpokenText());
        call("stopSpeaking");
        assertTrue(tts.isStopped());
    }
}
