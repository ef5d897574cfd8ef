package app.vpn.state;

/**
 * Состояние разрешения VPN.
 */
public enum PermissionState {
    /** Разрешено — можно стартовать. */
    GRANTED,
    /** Нужен системный диалог. */
    DIALOG_NEEDED,
    /** Туннель держит другой VPN. */
    FOREIGN_VPN,
    /** Ошибка. */
    ERROR
}
