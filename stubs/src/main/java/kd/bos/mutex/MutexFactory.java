/*
 * Stand-in for the platform's lock factory, not the product.
 */
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
