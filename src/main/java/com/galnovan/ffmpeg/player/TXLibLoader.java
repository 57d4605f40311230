package com.galnovan.ffmpeg.player;

/**
 * Hook that loads a native library by name and may throw link or security errors.
 */
public interface TXLibLoader {
    public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
