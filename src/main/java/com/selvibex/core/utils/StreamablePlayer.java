/*
 * Starts and stops playback of a stream given by its URL.
 */
package com.selvibex.core.utils;

import java.io.IOException;

public interface StreamablePlayer
{
    void startStreaming(String url) throws IOException;

    void stopStreaming();
}
