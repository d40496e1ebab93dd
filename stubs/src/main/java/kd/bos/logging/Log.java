/*
 * Stand-in for the platform's log, not the product.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(Object message);

    void error(String message, Throwable error);
}
