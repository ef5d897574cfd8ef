package model;

import work.Constraints;
import work.Data;

/**
 * The parts of a work request's spec that UpdateHelper sets; null input or constraints keep
 * WorkManager's defaults. backoffPolicy is ordinal + 1 (1 = EXPONENTIAL, 2 = LINEAR).
 */
public final class WorkSpec {
    public Data input;
    public Constraints constraints;
    public int backoffPolicy = 1;
    public long backoffDelayDuration = 30000L;
}
