package download;

/** Names allowed for downloaded update files. */
public final class DownloadNames {
    /**
     * A plain file name: letters, digits, '.', '_' and '-', starting with a letter or digit, so it
     * can hold no path separator and can be no "." or ".." entry.
     */
    public static final v4.e_2 FILE_NAME_REGEX = new v4.e_2("[A-Za-z0-9][A-Za-z0-9._-]*");

    private DownloadNames() {
    }
}
