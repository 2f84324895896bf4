package com.milavio.interfaces;

/** Told the total number of bytes an upload sends, then the length of each chunk as it is sent. */
public interface OnNetworkProgressListener {

    void setTotalSize(long totalSize);

    void onNetworkProgress(int length, boolean done);
}
