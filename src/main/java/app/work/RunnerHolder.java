/*
 * Holds a single n0.s_2 processor reference in a final field.
 */
package app.work;

public final class RunnerHolder {

    public final n0.s_2 processor;

    public RunnerHolder(n0.s_2 processor) {
        this.processor = processor;
    }
}
