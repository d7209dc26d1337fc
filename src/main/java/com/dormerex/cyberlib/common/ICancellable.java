package com.dormerex.cyberlib.common;

/**
 * Interface to use with long-running operations
 * that support cancellation.
 */
public interface ICancellable {
    /**
     * Force checking if the operation has been cancelled.
     * If the operation has been cancelled, throw {@link CancelException}.
     *
     * An operation that supports cancellation should occasionally call this method
     * to honour a previously given command to cancel.
     *
     * @throws CancelException if the operation has been cancelled.
     */
    void checkCancel() throws CancelException;

    /**
     * A dummy exception to interrupt the processing of ICancellable.
     */
    class CancelException extends Exception {
    }

    /**
     * Force cancel the operation
     */
    void forceCancel();
}
