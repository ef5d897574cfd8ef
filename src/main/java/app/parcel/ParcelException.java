package app.parcel;

import android.os.Parcel;

/**
 * Исключение чтения Parcel. Может нести позицию чтения и размер буфера.
 */
public class ParcelException extends RuntimeException {

  /** Сообщение с позицией и размером Parcel — для диагностики. */
  public ParcelException(String message, Parcel parcel) {
    // Appends the read position and buffer size to the message, e.g. "pos=8 size=16"; parcel must
    // not be null.
    super(message + " Parcel: pos=" + parcel.dataPosition()
        + " size=" + parcel.dataSize());
  }

  public ParcelException() {}

  public ParcelException(String message) {
    super(message);
  }

  public ParcelException(String message, Throwable cause) {
    super(message, cause);
  }

  public ParcelException(Throwable cause) {
    super(cause);
  }
}
