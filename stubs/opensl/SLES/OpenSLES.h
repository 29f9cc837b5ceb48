/*
 * Stand-in for OpenSL ES (not the Khronos or Android header): only the types, constants and
 * interface methods that the capture library (src/main/cpp) uses, implemented by
 * stubs/opensl/opensl_stub.c.
 */
#ifndef EXTRAHZ_STUB_OPENSLES_H
#define EXTRAHZ_STUB_OPENSLES_H

#include <stdint.h>

typedef uint32_t SLuint32;
typedef uint32_t SLresult;
typedef uint32_t SLboolean;

#define SL_BOOLEAN_FALSE ((SLboolean) 0)
#define SL_BOOLEAN_TRUE ((SLboolean) 1)

#define SL_RESULT_SUCCESS ((SLresult) 0x00)
#define SL_RESULT_PRECONDITIONS_VIOLATED ((SLresult) 0x01)
#define SL_RESULT_PARAMETER_INVALID ((SLresult) 0x02)
#define SL_RESULT_MEMORY_FAILURE ((SLresult) 0x03)
#define SL_RESULT_RESOURCE_ERROR ((SLresult) 0x04)
#define SL_RESULT_BUFFER_INSUFFICIENT ((SLresult) 0x07)
#define SL_RESULT_FEATURE_UNSUPPORTED ((SLresult) 0x0C)

#define SL_DATALOCATOR_IODEVICE ((SLuint32) 0x03)
#define SL_IODEVICE_AUDIOINPUT ((SLuint32) 0x01)
#define SL_DEFAULTDEVICEID_AUDIOINPUT ((SLuint32) 0xFFFFFFFF)

#define SL_DATAFORMAT_PCM ((SLuint32) 0x02)
#define SL_PCMSAMPLEFORMAT_FIXED_16 ((SLuint32) 0x10)
#define SL_SPEAKER_FRONT_CENTER ((SLuint32) 0x04)
#define SL_BYTEORDER_LITTLEENDIAN ((SLuint32) 0x02)

#define SL_RECORDSTATE_STOPPED ((SLuint32) 0x01)
#define SL_RECORDSTATE_PAUSED ((SLuint32) 0x02)
#define SL_RECORDSTATE_RECORDING ((SLuint32) 0x03)

/* An interface is known by the address of its id. */
typedef const struct SLInterfaceID_ {
    int number;
} *SLInterfaceID;

extern const SLInterfaceID SL_IID_ENGINE;
extern const SLInterfaceID SL_IID_RECORD;

typedef struct SLDataLocator_IODevice_ {
    SLuint32 locatorType;
    SLuint32 deviceType;
    SLuint32 deviceID;
    const void *device;
} SLDataLocator_IODevice;

/* samplesPerSec is in milliHertz. */
typedef struct SLDataFormat_PCM_ {
    SLuint32 formatType;
    SLuint32 numChannels;
    SLuint32 samplesPerSec;
    SLuint32 bitsPerSample;
    SLuint32 containerSize;
    SLuint32 channelMask;
    SLuint32 endianness;
} SLDataFormat_PCM;

typedef struct SLDataSource_ {
    void *pLocator;
    void *pFormat;
} SLDataSource;

typedef struct SLDataSink_ {
    void *pLocator;
    void *pFormat;
} SLDataSink;

typedef struct SLEngineOption_ {
    SLuint32 feature;
    SLuint32 data;
} SLEngineOption;

struct SLObjectItf_;
typedef const struct SLObjectItf_ *const *SLObjectItf;

struct SLObjectItf_ {
    SLresult (*Realize)(SLObjectItf self, SLboolean async);
    SLresult (*GetInterface)(SLObjectItf self, const SLInterfaceID iid, void *pInterface);
    void (*Destroy)(SLObjectItf self);
};

struct SLEngineItf_;
typedef const struct SLEngineItf_ *const *SLEngineItf;

struct SLEngineItf_ {
    SLresult (*CreateAudioRecorder)(SLEngineItf self, SLObjectItf *pRecorder, SLDataSource *pAudioSrc,
                                    SLDataSink *pAudioSnk, SLuint32 numInterfaces,
                                    const SLInterfaceID *pInterfaceIds, const SLboolean *pInterfaceRequired);
};

struct SLRecordItf_;
typedef const struct SLRecordItf_ *const *SLRecordItf;

struct SLRecordItf_ {
    SLresult (*SetRecordState)(SLRecordItf self, SLuint32 state);
};

SLresult slCreateEngine(SLObjectItf *pEngine, SLuint32 numOptions, const SLEngineOption *pEngineOptions,
                        SLuint32 numInterfaces, const SLInterfaceID *pInterfaceIds,
                        const SLboolean *pInterfaceRequired);

#endif
