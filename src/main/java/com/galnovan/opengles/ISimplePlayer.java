/*
 * Callbacks a player reports: playback start and integer state codes.
 */
package com.galnovan.opengles;

public interface ISimplePlayer {
    
    public void onPlayStart();
    
    public void onReceiveState(int state);
}
