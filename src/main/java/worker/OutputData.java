package worker;

import androidx.work.Data;

/** androidx.work.Data as the WorkManager fragments in app.dispatch use it (OutputData.empty = Data.EMPTY). */
public final class OutputData {
    public static final OutputData empty = new OutputData(Data.EMPTY);
    public final Data data;

    public OutputData(Data data) {
        this.data = data;
    }
}
