// Stand-in for ExoPlayer r1 (not served here): told about a data source's transfers.
package com.google.android.exoplayer.upstream;

public interface TransferListener {

  void onTransferStart();

  void onBytesTransferred(int bytesTransferred);

  void onTransferEnd();
}
