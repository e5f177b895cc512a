/*
 * Callback that NioClient uses when finishing its socket connection fails.
 */
package kz.alnenia.listeners;

public interface NioExceptionListener {
    void onFinishConnectionException();
}
