/*
 * Reasons reported to an ImageLoadingListener when an image load fails.
 */
package com.talderex.ad.image;

public enum FailReason {
    URL_ERROR,
    IO_ERROR,
    DECODING_ERROR,
    NETWORK_DENIED,
    OUT_OF_MEMORY,
    UNKNOWN
}
