/*
 * Stand-in for the platform's log factory, not the product: logs go to standard error.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(Object message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable error) {
                // Prints only the throwable's text, with no stack trace, unlike the platform's
                // log.
                System.err.println("ERROR " + type.getSimpleName() + ": " + message + ": " + error);
            }
        };
    }
}
