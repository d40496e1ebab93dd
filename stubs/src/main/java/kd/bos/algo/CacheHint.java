/*
 * Stand-in for the platform's cache hint, not the product: the stand-in keeps a cache until it is
 * closed, whatever the timeout.
 */
package kd.bos.algo;

public class CacheHint {

    public void setTimeout(long timeout) {
    }
}
