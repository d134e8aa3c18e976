/*
 * A FileDeleteTask callback whose result is dropped; the service and path it is built with are
 * only stored in final fields.
 */
package com.velsafen.ajmal.adan;

/**
 * Callback for deleting a merged cache file. It holds the service and path but uses neither.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.Callback
{
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean result)
    {
        // The outcome of deleting a merged cache file is ignored.
    }
}
