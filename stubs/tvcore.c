/*
 * Stand-in for the streaming engine's native library, which can't be had here. gcc builds it at build
 * time into the asset tvcore/tvcore.so (and, gzipped, the CDN's file) so that the plug-in has a real
 * shared library to copy, download and load; the engine's work is done by the Java stand-in TVCore.
 */
int tvcore_version(void) {
    return 663;
}
