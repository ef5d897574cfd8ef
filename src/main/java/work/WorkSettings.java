package work;

/** WorkManager's Configuration as the enqueue fragment reads it. */
public class WorkSettings {
    public int contentUriTriggerLimit = 8;
}
