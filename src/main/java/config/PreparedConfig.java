package config;

/** The core config after the port and log rewrite, with the socks-in account and whether http-in exists. */
public final class PreparedConfig {
    public final String json;
    public final String user;
    public final String pass;
    public final boolean hasHttpInbound;

    public PreparedConfig(String json, String user, String pass, boolean hasHttpInbound) {
        this.json = json;
        this.user = user;
        this.pass = pass;
        this.hasHttpInbound = hasHttpInbound;
    }
}
