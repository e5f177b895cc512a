package kz.alnenia.nio;

/**
 * Takes the replies of the socket server; subclasses store each reply in rsp and notify
 */
public class RspHandler {
    protected byte[] rsp = null;

    /**
     * @return true when the conversation is over and the connection may close
     */
    public synchronized boolean handleResponse(byte[] rsp) {
        this.rsp = rsp;
        this.notify();
        return true;
    }

    public synchronized void waitForResponse() {
        while (this.rsp == null) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
