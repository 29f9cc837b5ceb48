/*
 * Stand-in for OpenSL ES and the microphone (not Android's implementation). The engine creates
 * one kind of object, an audio recorder into a simple buffer queue. Its "microphone" reads 16-bit
 * little-endian mono PCM from the file named by the environment variable EXTRAHZ_MIC, starting
 * again at its end, and fills the enqueued buffers on its own thread, paced in real time. Without
 * that file the recorder can't be realized, as with a busy or absent microphone.
 */
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <SLES/OpenSLES.h>
#include <SLES/OpenSLES_Android.h>

static const struct SLInterfaceID_ iid_engine = {1};
static const struct SLInterfaceID_ iid_record = {2};
static const struct SLInterfaceID_ iid_queue = {3};
const SLInterfaceID SL_IID_ENGINE = &iid_engine;
const SLInterfaceID SL_IID_RECORD = &iid_record;
const SLInterfaceID SL_IID_ANDROIDSIMPLEBUFFERQUEUE = &iid_queue;

#define QUEUE_MAX 8

/* An engine or a recorder. Each interface handle is the address of one of the first four fields. */
typedef struct stub_object {
    const struct SLObjectItf_ *object_itf;
    const struct SLEngineItf_ *engine_itf;
    const struct SLRecordItf_ *record_itf;
    const struct SLAndroidSimpleBufferQueueItf_ *queue_itf;
    int is_recorder;
    int realized;
    SLuint32 sample_rate; /* Hz */
    FILE *mic;
    pthread_t thread;
    int running;
    /* Guarded by lock from here on. */
    pthread_mutex_t lock;
    pthread_cond_t changed;
    SLuint32 state;
    short *queue[QUEUE_MAX];
    SLuint32 queue_samples[QUEUE_MAX];
    int queue_count;
    unsigned generation; /* counts Clear calls */
    slAndroidSimpleBufferQueueCallback callback;
    void *context;
} stub_object;

#define OBJECT_OF(self, field) ((stub_object *) ((char *) (self) - offsetof(stub_object, field)))

/* Fills count samples from the file, going back to its start at the end; silence if it is empty. */
static void read_mic(FILE *mic, short *out, SLuint32 count) {
    unsigned char pair[2];
    for (SLuint32 i = 0; i < count; i++) {
        if (fread(pair, 1, 2, mic) != 2) {
            rewind(mic);
            if (fread(pair, 1, 2, mic) != 2) {
                memset(out + i, 0, (count - i) * sizeof(short));
                return;
            }
        }
        out[i] = (short) (pair[0] | (pair[1] << 8));
    }
}

static void add_nanoseconds(struct timespec *t, long long ns) {
    ns += t->tv_nsec;
    t->tv_sec += ns / 1000000000LL;
    t->tv_nsec = ns % 1000000000LL;
}

static void *mic_thread(void *arg) {
    stub_object *o = arg;
    struct timespec due;
    clock_gettime(CLOCK_MONOTONIC, &due);
    pthread_mutex_lock(&o->lock);
    while (o->running) {
        if (o->state != SL_RECORDSTATE_RECORDING || o->queue_count == 0) {
            pthread_cond_wait(&o->changed, &o->lock);
            clock_gettime(CLOCK_MONOTONIC, &due);
            continue;
        }
        short *buffer = o->queue[0];
        SLuint32 samples = o->queue_samples[0];
        unsigned generation = o->generation;
        pthread_mutex_unlock(&o->lock);

        /* The buffer is handed over when its last sample would have been recorded. */
        read_mic(o->mic, buffer, samples);
        add_nanoseconds(&due, samples * 1000000000LL / o->sample_rate);
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &due, NULL);

        pthread_mutex_lock(&o->lock);
        /* Stopped, paused or cleared in the meantime: the buffer is not delivered. */
        if (!o->running || o->state != SL_RECORDSTATE_RECORDING || o->generation != generation) {
            continue;
        }
        o->queue_count--;
        memmove(o->queue, o->queue + 1, o->queue_count * sizeof(o->queue[0]));
        memmove(o->queue_samples, o->queue_samples + 1, o->queue_count * sizeof(o->queue_samples[0]));
        slAndroidSimpleBufferQueueCallback callback = o->callback;
        void *context = o->context;
        pthread_mutex_unlock(&o->lock);
        if (callback != NULL) {
            callback(&o->queue_itf, context);
        }
        pthread_mutex_lock(&o->lock);
    }
    pthread_mutex_unlock(&o->lock);
    return NULL;
}

static SLresult object_realize(SLObjectItf self, SLboolean async) {
    stub_object *o = OBJECT_OF(self, object_itf);
    if (o->realized) {
        return SL_RESULT_PRECONDITIONS_VIOLATED;
    }
    if (o->is_recorder) {
        const char *path = getenv("EXTRAHZ_MIC");
        o->mic = path != NULL ? fopen(path, "rb") : NULL;
        if (o->mic == NULL) {
            return SL_RESULT_RESOURCE_ERROR;
        }
        o->running = 1;
        if (pthread_create(&o->thread, NULL, mic_thread, o) != 0) {
            o->running = 0;
            fclose(o->mic);
            o->mic = NULL;
            return SL_RESULT_RESOURCE_ERROR;
        }
    }
    o->realized = 1;
    return SL_RESULT_SUCCESS;
}

static SLresult object_get_interface(SLObjectItf self, const SLInterfaceID iid, void *pInterface) {
    stub_object *o = OBJECT_OF(self, object_itf);
    const void *handle = NULL;
    if (!o->realized) {
        return SL_RESULT_PRECONDITIONS_VIOLATED;
    }
    if (!o->is_recorder && iid == SL_IID_ENGINE) {
        handle = &o->engine_itf;
    } else if (o->is_recorder && iid == SL_IID_RECORD) {
        handle = &o->record_itf;
    } else if (o->is_recorder && iid == SL_IID_ANDROIDSIMPLEBUFFERQUEUE) {
        handle = &o->queue_itf;
    } else {
        return SL_RESULT_FEATURE_UNSUPPORTED;
    }
    *(const void **) pInterface = handle;
    return SL_RESULT_SUCCESS;
}

static void object_destroy(SLObjectItf self) {
    stub_object *o = OBJECT_OF(self, object_itf);
    if (o->running) {
        pthread_mutex_lock(&o->lock);
        o->running = 0;
        pthread_cond_broadcast(&o->changed);
        pthread_mutex_unlock(&o->lock);
        pthread_join(o->thread, NULL);
    }
    if (o->mic != NULL) {
        fclose(o->mic);
    }
    pthread_cond_destroy(&o->changed);
    pthread_mutex_destroy(&o->lock);
    free(o);
}

static SLresult record_set_state(SLRecordItf self, SLuint32 state) {
    stub_object *o = OBJECT_OF(self, record_itf);
    if (state < SL_RECORDSTATE_STOPPED || state > SL_RECORDSTATE_RECORDING) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    pthread_mutex_lock(&o->lock);
    o->state = state;
    pthread_cond_broadcast(&o->changed);
    pthread_mutex_unlock(&o->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult queue_enqueue(SLAndroidSimpleBufferQueueItf self, const void *pBuffer, SLuint32 size) {
    stub_object *o = OBJECT_OF(self, queue_itf);
    SLresult result = SL_RESULT_SUCCESS;
    if (pBuffer == NULL || size < sizeof(short)) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    pthread_mutex_lock(&o->lock);
    if (o->queue_count == QUEUE_MAX) {
        result = SL_RESULT_BUFFER_INSUFFICIENT;
    } else {
        o->queue[o->queue_count] = (short *) pBuffer;
        o->queue_samples[o->queue_count] = size / sizeof(short);
        o->queue_count++;
        pthread_cond_broadcast(&o->changed);
    }
    pthread_mutex_unlock(&o->lock);
    return result;
}

static SLresult queue_clear(SLAndroidSimpleBufferQueueItf self) {
    stub_object *o = OBJECT_OF(self, queue_itf);
    pthread_mutex_lock(&o->lock);
    o->queue_count = 0;
    o->generation++;
    pthread_mutex_unlock(&o->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult queue_register_callback(SLAndroidSimpleBufferQueueItf self,
                                        slAndroidSimpleBufferQueueCallback callback, void *pContext) {
    stub_object *o = OBJECT_OF(self, queue_itf);
    pthread_mutex_lock(&o->lock);
    o->callback = callback;
    o->context = pContext;
    pthread_mutex_unlock(&o->lock);
    return SL_RESULT_SUCCESS;
}

static SLresult engine_create_audio_recorder(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
                                             SLDataSink *pAudioSnk, SLuint32 numInterfaces,
                                             const SLInterfaceID *pInterfaceIds,
                                             const SLboolean *pInterfaceRequired);

static const struct SLObjectItf_ object_methods = {object_realize, object_get_interface, object_destroy};
static const struct SLEngineItf_ engine_methods = {engine_create_audio_recorder};
static const struct SLRecordItf_ record_methods = {record_set_state};
static const struct SLAndroidSimpleBufferQueueItf_ queue_methods = {queue_enqueue, queue_clear,
                                                                    queue_register_callback};

static stub_object *new_object(void) {
    stub_object *o = calloc(1, sizeof(stub_object));
    if (o != NULL) {
        o->object_itf = &object_methods;
        o->state = SL_RECORDSTATE_STOPPED;
        pthread_mutex_init(&o->lock, NULL);
        pthread_cond_init(&o->changed, NULL);
    }
    return o;
}

/* Records 16-bit mono PCM from the audio input into a simple buffer queue, and nothing else. */
static SLresult engine_create_audio_recorder(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
                                             SLDataSink *pAudioSnk, SLuint32 numInterfaces,
                                             const SLInterfaceID *pInterfaceIds,
                                             const SLboolean *pInterfaceRequired) {
    if (pRecorder == NULL || pAudioSrc == NULL || pAudioSnk == NULL) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    const SLDataLocator_IODevice *device = pAudioSrc->pLocator;
    const SLDataLocator_AndroidSimpleBufferQueue *locator = pAudioSnk->pLocator;
    const SLDataFormat_PCM *format = pAudioSnk->pFormat;
    if (device == NULL || device->locatorType != SL_DATALOCATOR_IODEVICE
        || device->deviceType != SL_IODEVICE_AUDIOINPUT
        || locator == NULL || locator->locatorType != SL_DATALOCATOR_ANDROIDSIMPLEBUFFERQUEUE
        || format == NULL || format->formatType != SL_DATAFORMAT_PCM || format->numChannels != 1
        || format->bitsPerSample != SL_PCMSAMPLEFORMAT_FIXED_16 || format->samplesPerSec < 1000) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    for (SLuint32 i = 0; i < numInterfaces; i++) {
        if (pInterfaceRequired[i] && pInterfaceIds[i] != SL_IID_ANDROIDSIMPLEBUFFERQUEUE
            && pInterfaceIds[i] != SL_IID_RECORD) {
            return SL_RESULT_FEATURE_UNSUPPORTED;
        }
    }
    stub_object *o = new_object();
    if (o == NULL) {
        return SL_RESULT_MEMORY_FAILURE;
    }
    o->is_recorder = 1;
    o->record_itf = &record_methods;
    o->queue_itf = &queue_methods;
    o->sample_rate = format->samplesPerSec / 1000;
    *pRecorder = &o->object_itf;
    return SL_RESULT_SUCCESS;
}

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
                        SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
                        const SLboolean *pInterfaceRequired) {
    if (pEngine == NULL) {
        return SL_RESULT_PARAMETER_INVALID;
    }
    stub_object *o = new_object();
    if (o == NULL) {
        return SL_RESULT_MEMORY_FAILURE;
    }
    o->engine_itf = &engine_methods;
    *pEngine = &o->object_itf;
    return SL_RESULT_SUCCESS;
}
