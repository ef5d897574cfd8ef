/*
 * Immutable snapshot of the raw inputs a verdict is computed from: three plain flags and two
 * nullable Booleans, where null means the value is not known yet. equals and hashCode cover every
 * field, so two snapshots are equal exactly when everything they record matches.
 */
package app.vpn.state;

import kotlin.jvm.internal.Intrinsics;

/**
 * Сырые факты, от которых зависит вердикт.
 */
public final class Facts {
    public final boolean enabled;      // автозапуск включён
    public final boolean desired;      // пользователь хотел включить VPN
    public final boolean configValid;  // конфиг есть и все узлы введены
    public final Boolean alwaysOnSelf; // null — не определили
    public final Boolean cachedConsent; // наш кэш «consent выдан» (null — ещё не сохранён)

    public Facts(boolean enabled, boolean desired, boolean configValid,
          Boolean alwaysOnSelf, Boolean cachedConsent) {
        this.enabled = enabled;
        this.desired = desired;
        this.configValid = configValid;
        this.alwaysOnSelf = alwaysOnSelf;
        this.cachedConsent = cachedConsent;
    }

    @Override public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Facts)) return false;
        Facts that = (Facts) other;
        // Intrinsics.areEqual treats two nulls as equal and does not throw on a null left side, so
        // an unknown alwaysOnSelf matches only another unknown.
        return this.enabled == that.enabled
                && this.desired == that.desired
                && this.configValid == that.configValid
                && Intrinsics.areEqual(this.alwaysOnSelf, that.alwaysOnSelf)
                && Intrinsics.areEqual(this.cachedConsent, that.cachedConsent);
    }

    @Override public int hashCode() {
        int result = Boolean.hashCode(enabled);
        result = result * 31 + Boolean.hashCode(desired);
        result = result * 31 + Boolean.hashCode(configValid);
        // A null Boolean hashes to 0, apart from TRUE (1231) and FALSE (1237), so the three states
        // of each nullable field give different contributions.
        result = result * 31 + (alwaysOnSelf == null ? 0 : alwaysOnSelf.hashCode());
        result = result * 31 + (cachedConsent == null ? 0 : cachedConsent.hashCode());
        return result;
    }

    @Override public String toString() {
        return "Facts(enabled=" + enabled + ", desired=" + desired
                + ", configValid=" + configValid
                + ", alwaysOnSelf=" + alwaysOnSelf + ", cachedConsent=" + cachedConsent
                + ')';
    }
}
