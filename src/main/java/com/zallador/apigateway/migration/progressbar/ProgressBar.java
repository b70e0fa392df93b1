/*
 * Keeps a count against a maximum and reprints the whole line after each change, starting with a
 * carriage return instead of a new line. Every public method locks the bar, so calls from several
 * threads do not mix their output, and nothing is drawn before start or after stop.
 */
package com.zallador.apigateway.migration.progressbar;

import java.io.PrintStream;

/**
 * Text progress bar of the migration tool, drawn on one console line ("task  45% [=====     ] 45/100").
 * Log messages added while it runs are printed above the bar, which is then drawn again.
 */
public class ProgressBar {

    private static final int WIDTH = 40;

    private final String task;
    private final PrintStream out;
    private long max;
    private long current;
    private boolean running;

    public ProgressBar(String task, long max) {
        this(task, max, System.out);
    }

    public ProgressBar(String task, long max, PrintStream out) {
        this.task = task;
        this.max = max;
        this.out = out;
    }

    public synchronized ProgressBar start() {
        running = true;
        draw();
        return this;
    }

    public synchronized ProgressBar stepBy(long n) {
        return stepTo(current + n);
    }

    /**
     * Clamps at 0 and, when max is positive, at max: with max 100, 150 becomes 100 and -5 becomes
     * 0.
     */
    public synchronized ProgressBar stepTo(long n) {
        current = Math.max(0, n);
        if (max > 0 && current > max) {
            current = max;
        }
        draw();
        return this;
    }

    public synchronized ProgressBar maxHint(long n) {
        max = n;
        draw();
        return this;
    }

    public synchronized void addLogMsg(String message) {
        if (running) {
            out.print('\r');
            // Blanks the line with the task length plus 70 spaces, 77 for a 7-letter task, so the
            // message starts at column 0.
            out.print(String.format("%-" + (task.length() + WIDTH + 30) + "s", ""));
            out.print('\r');
        }
        out.println(message);
        draw();
    }

    public synchronized void stop() {
        if (running) {
            draw();
            // The new line leaves the finished bar on screen and moves later output below it.
            out.println();
            running = false;
        }
    }

    public synchronized long getCurrent() {
        return current;
    }

    public synchronized long getMax() {
        return max;
    }

    private void draw() {
        if (!running) {
            return;
        }
        // Integer division truncates: 45 of 100 gives 45% and 45*40/100 = 18 filled cells, while a
        // max of 0 or less draws an empty 0% bar.
        int percent = max > 0 ? (int) (current * 100 / max) : 0;
        int filled = max > 0 ? (int) (current * WIDTH / max) : 0;
        StringBuilder sb = new StringBuilder("\r").append(task).append(' ');
        sb.append(String.format("%3d%% [", percent));
        for (int i = 0; i < WIDTH; i++) {
            sb.append(i < filled ? '=' : ' ');
        }
        sb.append("] ").append(current).append('/').append(max);
        out.print(sb);
        out.flush();
    }
}
