package app.platform;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.ColorSpace;
import android.os.StrictMode;
import android.view.View;

import views.CustomView;

/**
 * Обёртки над платформенным API, вынесенные в отдельный класс,
 * чтобы вызывающий код не обращался к нему напрямую.
 */
public abstract class PlatformCompat {

    /** Возвращает запасной канал уведомлений FCM, если он уже создан. */
    public static NotificationChannel getFallbackChannel(NotificationManager manager) {
        // The same channel id is used in createFallbackChannel, so a channel created there is
        // found here. The platform returns null until it has been registered.
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    /** Создаёт запасной канал уведомлений FCM с переданным названием. */
    public static NotificationChannel createFallbackChannel(String channelName) {
        // The channel is only built here. Register it with the NotificationManager before
        // getFallbackChannel can find it.
        return new NotificationChannel(
                "fcm_fallback_notification_channel", channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** Цветовое пространство sRGB. */
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /** Включает проверку небуферизованного ввода-вывода. */
    public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) {
        builder.detectUnbufferedIo();
    }

    /** Помечает представление как важное для автозаполнения. */
    public static void setAutofillImportant(CustomView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
}
