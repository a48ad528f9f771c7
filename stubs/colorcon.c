/*
 * Stand-in for the colorcon native library of org.xx.armory.logging.ColorConsoleLogWriter (no
 * package ships it). Its two JNI functions write the text to standard output through System.out,
 * so it goes where the JVM's console output goes; the coloured one wraps the text in ANSI SGR
 * codes for the given Windows console colours (bit 0 blue, bit 1 green, bit 2 red, bit 3 bright),
 * then a reset. The build compiles it into target/libcolorcon.so.
 */
#include <stdio.h>
#include <jni.h>

static void print(JNIEnv *env, jstring text)
{
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass streamClass = (*env)->GetObjectClass(env, out);
    jmethodID printMethod = (*env)->GetMethodID(env, streamClass, "print", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, printMethod, text);
}

/* The ANSI colour number of a Windows console colour: 30-37 and 90-97 (add 10 for a background). */
static int ansi(jint color)
{
    return ((color & 8) ? 90 : 30) + ((color & 4) ? 1 : 0) + ((color & 2) ? 2 : 0) + ((color & 1) ? 4 : 0);
}

JNIEXPORT void JNICALL Java_org_xx_armory_logging_ColorConsoleLogWriter_printf__Ljava_lang_String_2(
    JNIEnv *env, jclass clazz, jstring text)
{
    print(env, text);
}

JNIEXPORT void JNICALL Java_org_xx_armory_logging_ColorConsoleLogWriter_printf__IILjava_lang_String_2(
    JNIEnv *env, jclass clazz, jint foreground, jint background, jstring text)
{
    char sgr[32];
    snprintf(sgr, sizeof(sgr), "\033[%d;%dm", ansi(foreground), ansi(background) + 10);
    print(env, (*env)->NewStringUTF(env, sgr));
    print(env, text);
    print(env, (*env)->NewStringUTF(env, "\033[0m"));
}
