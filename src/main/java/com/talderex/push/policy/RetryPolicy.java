/*
 * Contract with one method that answers whether another retry attempt may be made.
 */
package com.talderex.push.policy;

public interface RetryPolicy {
    boolean allowRetry();
}
