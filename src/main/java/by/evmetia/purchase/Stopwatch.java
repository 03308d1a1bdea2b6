/*
 * Measures time with System.nanoTime: start records the start once, elapsed time is computed live
 * while running, and reset restarts the count.
 */
package by.evmetia.purchase;

public class Stopwatch {
    private boolean running;
    private long startNanos;
    private long elapsedNanos;

    public Stopwatch() {
        running = false;
        startNanos = 0;
        elapsedNanos = 0;
    }

    public long getElapsedMillis() {
        // Integer division truncates, so 1,999,999 ns reads as 1 ms.
        return getElapsedNanos() / 1000000;
    }

    public long getElapsedNanos() {
        return running ? System.nanoTime() - startNanos : elapsedNanos;
    }

    public void reset() {
        elapsedNanos = 0;
        if (running) {
            startNanos = System.nanoTime();
        }
    }

    public void start() {
        if (!running) {
            startNanos = System.nanoTime();
            running = true;
        }
    }
}
