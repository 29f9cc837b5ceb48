/*
 * libextra-opensl: BgService's microphone capture through OpenSL ES. A recorder fills one capture
 * buffer of buffer_size 16-bit mono samples through an Android simple buffer queue; its callback
 * copies each filled buffer into a ready slot, which BgService polls and takes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

#define BGSERVICE(name) Java_extra_chan_audio_extrahz_BgService_##name

/* Guards the objects below: BgService may end capture while its AudioProcess thread creates it. */
static pthread_mutex_t api_lock = PTHREAD_MUTEX_INITIALIZER;
static int sample_rate = 48000;
static int buffer_size = 1024;

static SLObjectItf engine_object = NULL;
static SLEngineItf engine = NULL;
static SLObjectItf recorder_object = NULL;
static SLRecordItf recorder = NULL;
static SLAndroidSimpleBufferQueueItf queue = NULL;

static short *capture_buffer = NULL;
/* The ready slot and what is known of it, shared by the callback's thread and BgService's. */
static pthread_mutex_t slot_lock = PTHREAD_MUTEX_INITIALIZER;
static short *ready_buffer = NULL;
static int buffer_ready = 0;
static int volume_max = 0;

static void on_buffer_filled(SLAndroidSimpleBufferQueueItf caller, void *context) {
    int max = 0;
    for (int i = 0; i < buffer_size; i++) {
        int level = abs(capture_buffer[i]);
        if (level > max) {
            max = level;
        }
    }
    pthread_mutex_lock(&slot_lock);
    if (ready_buffer != NULL) {
        memcpy(ready_buffer, capture_buffer, buffer_size * sizeof(short));
        buffer_ready = 1;
        volume_max = max;
    }
    pthread_mutex_unlock(&slot_lock);
    (*caller)->Enqueue(caller, capture_buffer, buffer_size * sizeof(short));
}

JNIEXPORT void JNICALL BGSERVICE(openslInit)(JNIEnv *env, jclass type, jint rate, jint size) {
    pthread_mutex_lock(&api_lock);
    sample_rate = rate;
    buffer_size = size;
    pthread_mutex_unlock(&api_lock);
}

static jboolean create_engine(void) {
    if (slCreateEngine(&engine_object, 0, NULL, 0, NULL, NULL) != SL_RESULT_SUCCESS) {
        engine_object = NULL;
        return JNI_FALSE;
    }
    if ((*engine_object)->Realize(engine_object, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS
        || (*engine_object)->GetInterface(engine_object, SL_IID_ENGINE, &engine) != SL_RESULT_SUCCESS) {
        engine = NULL;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

static jboolean create_audio_recorder(void) {
    SLDataLocator_IODevice device = {SL_DATALOCATOR_IODEVICE, SL_IODEVICE_AUDIOINPUT,
                                     SL_DEFAULTDEVICEID_AUDIOINPUT, NULL};
    SLDataSource source = {&device, NULL};
    SLDataLocator_AndroidSimpleBufferQueue locator = {SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE, 1};
    SLDataFormat_PCM format = {SL_DATAFORMAT_PCM, 1, (SLuint32) sample_rate * 1000,
                               SL_PCMSAMPLEFORMAT_FIXED_16, SL_PCMSAMPLEFORMAT_FIXED_16,
                               SL_SPEAKER_FRONT_CENTER, SL_BYTEORDER_LITTLEENDIAN};
    SLDataSink sink = {&locator, &format};
    const SLInterfaceID ids[1] = {SL_IID_ANDROIDSIMPLEBUFFERQUEUE};
    const SLboolean required[1] = {SL_BOOLEAN_TRUE};

    if (engine == NULL
        || (*engine)->CreateAudioRecorder(engine, &recorder_object, &source, &sink, 1, ids, required)
           != SL_RESULT_SUCCESS) {
        recorder_object = NULL;
        return JNI_FALSE;
    }
    if ((*recorder_object)->Realize(recorder_object, SL_BOOLEAN_FALSE) != SL_RESULT_SUCCESS
        || (*recorder_object)->GetInterface(recorder_object, SL_IID_RECORD, &recorder) != SL_RESULT_SUCCESS
        || (*recorder_object)->GetInterface(recorder_object, SL_IID_ANDROIDSIMPLEBUFFERQUEUE, &queue)
           != SL_RESULT_SUCCESS) {
        recorder = NULL;
        queue = NULL;
        return JNI_FALSE;
    }

    capture_buffer = calloc(buffer_size, sizeof(short));
    pthread_mutex_lock(&slot_lock);
    ready_buffer = calloc(buffer_size, sizeof(short));
    buffer_ready = 0;
    pthread_mutex_unlock(&slot_lock);
    if (capture_buffer == NULL || ready_buffer == NULL) {
        return JNI_FALSE;
    }
    return (*queue)->RegisterCallback(queue, on_buffer_filled, NULL) == SL_RESULT_SUCCESS;
}

static jboolean start_recording(void) {
    if (recorder == NULL || queue == NULL || capture_buffer == NULL) {
        return JNI_FALSE;
    }
    (*recorder)->SetRecordState(recorder, SL_RECORDSTATE_STOPPED);
    (*queue)->Clear(queue);
    if ((*queue)->Enqueue(queue, capture_buffer, buffer_size * sizeof(short)) != SL_RESULT_SUCCESS) {
        return JNI_FALSE;
    }
    return (*recorder)->SetRecordState(recorder, SL_RECORDSTATE_RECORDING) == SL_RESULT_SUCCESS;
}

static jboolean under_api_lock(jboolean (*step)(void)) {
    pthread_mutex_lock(&api_lock);
    jboolean result = step();
    pthread_mutex_unlock(&api_lock);
    return result;
}

JNIEXPORT jboolean JNICALL BGSERVICE(openslCreateEngine)(JNIEnv *env, jclass type) {
    return under_api_lock(create_engine);
}

JNIEXPORT jboolean JNICALL BGSERVICE(openslCreateAudioRecorder)(JNIEnv *env, jclass type) {
    return under_api_lock(create_audio_recorder);
}

JNIEXPORT jboolean JNICALL BGSERVICE(openslStartRecording)(JNIEnv *env, jclass type) {
    return under_api_lock(start_recording);
}

/* Muted, recording pauses and a buffer still waiting is dropped. */
JNIEXPORT void JNICALL BGSERVICE(openslSetMute)(JNIEnv *env, jclass type, jboolean mute) {
    pthread_mutex_lock(&api_lock);
    if (recorder != NULL) {
        (*recorder)->SetRecordState(recorder, mute ? SL_RECORDSTATE_PAUSED : SL_RECORDSTATE_RECORDING);
    }
    pthread_mutex_unlock(&api_lock);
    if (mute) {
        pthread_mutex_lock(&slot_lock);
        buffer_ready = 0;
        pthread_mutex_unlock(&slot_lock);
    }
}

/* The largest absolute sample of the last buffer. */
JNIEXPORT jint JNICALL BGSERVICE(openslGetVolumeMax)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&slot_lock);
    int max = volume_max;
    pthread_mutex_unlock(&slot_lock);
    return max;
}

JNIEXPORT void JNICALL BGSERVICE(openslShutdown)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&api_lock);
    if (recorder_object != NULL) {
        if (recorder != NULL) {
            (*recorder)->SetRecordState(recorder, SL_RECORDSTATE_STOPPED);
        }
        (*recorder_object)->Destroy(recorder_object);
        recorder_object = NULL;
        recorder = NULL;
        queue = NULL;
    }
    if (engine_object != NULL) {
        (*engine_object)->Destroy(engine_object);
        engine_object = NULL;
        engine = NULL;
    }
    pthread_mutex_lock(&slot_lock);
    free(ready_buffer);
    ready_buffer = NULL;
    buffer_ready = 0;
    volume_max = 0;
    pthread_mutex_unlock(&slot_lock);
    free(capture_buffer);
    capture_buffer = NULL;
    pthread_mutex_unlock(&api_lock);
}

JNIEXPORT jboolean JNICALL BGSERVICE(openslIsBufferReady)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&slot_lock);
    int ready = buffer_ready;
    pthread_mutex_unlock(&slot_lock);
    return ready ? JNI_TRUE : JNI_FALSE;
}

/* The waiting buffer as a new short[]; the slot is then free for the next one. */
JNIEXPORT jshortArray JNICALL BGSERVICE(openslGetBuffer)(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&slot_lock);
    jsize length = ready_buffer != NULL ? buffer_size : 0;
    jshortArray result = (*env)->NewShortArray(env, length);
    if (result != NULL && length > 0) {
        (*env)->SetShortArrayRegion(env, result, 0, length, ready_buffer);
    }
    buffer_ready = 0;
    pthread_mutex_unlock(&slot_lock);
    return result;
}
