/*
 * Classifies the HTTP response to a possibly resumed download and parses its Content-Range header.
 * parseContentRange turns the raw header into a ContentRange or null. handleResponse combines that
 * range with the status code, resume position, Content-Length and any known size. It returns a
 * RestartResult, AppendResult, CompleteResult, InvalidResponse or FailResult typed as Object, so
 * callers must check the runtime type. calculatePercent converts a byte count and a size into a
 * percentage.
 */
package app.download;

import java.util.regex.Matcher;

import kotlin.jvm.internal.Intrinsics;
import app.matching.MatchResult;
import app.text.NumberUtils;
import text.StringUtils;
import app.util.CoreUtils;
import kotlin.text.Regex;

public abstract class ResponseHandler {
    /**
     * Matches strings that start with a letter or digit and continue with letters, digits, dots,
     * underscores or hyphens; for example, "v1.2_a" matches but ".hidden" does not.
     */
    public static final Regex ID_PATTERN;
    public static final Regex RANGE_PATTERN;

    /**
     * Returns null for a missing or non-positive size, and counts a negative byte count as 0. The
     * quotient goes through CoreUtils.clampLong with bounds 0 and 100; for example, 250 of 1000
     * gives 25.
     */
    public static Integer calculatePercent(long downloaded, Long fileSize) {
        if (fileSize == null || fileSize <= 0) {
            return null;
        }
        long clamped = downloaded < 0L ? 0L : downloaded;
        long percent = (clamped * 100L) / fileSize;
        long clampPercent = CoreUtils.clampLong(percent, 0L, 100L);
        return (int) clampPercent;
    }

    public static Object handleResponse(int httpCode, long resumePos,
                                             ContentRange rangeHeader, long contentLength, Long totalSize) {
        // A non-positive known size is treated as unknown from here on.
        totalSize = (totalSize != null && totalSize > 0) ? totalSize : null;

        switch (httpCode) {
            case 200: {
                // A 200 response sends the whole body, so the download restarts. A non-negative
                // Content-Length replaces the known size.
                totalSize = contentLength >= 0L ? Long.valueOf(contentLength) : totalSize;
                return new RestartResult(totalSize);
            }

            case 206: {
                // Appending requires a positive resume offset, a range starting exactly at that
                // offset, and a header total that does not contradict the known size. For example,
                // resumePos 1000 with "bytes 1000-1999/2000" gives Append(offset=1000,
                // total=2000).
                if (resumePos > 0L && rangeHeader != null) {
                    Long totalSizeFinal;
                    Long fileSize = rangeHeader.total;
                    long start = rangeHeader.first;

                    if (start == resumePos
                            && (totalSize == null || fileSize == null || fileSize.equals(totalSize))) {
                        // The header total is preferred, then the known size, then resumePos plus
                        // Content-Length. For example, 1000 plus 1000 gives 2000; a negative
                        // Content-Length leaves the total null.
                        if (fileSize != null) {
                            totalSizeFinal = fileSize;
                        } else if (totalSize != null) {
                            totalSizeFinal = totalSize;
                        } else {
                            totalSizeFinal = contentLength >= 0L
                                    ? Long.valueOf(resumePos + contentLength)
                                    : null;
                        }

                        return new AppendResult(resumePos, totalSizeFinal);
                    }
                }
                return InvalidResponse.INSTANCE;
            }

            case 416: {
                Long fileSize = rangeHeader != null ? rangeHeader.total : null;
                if (resumePos > 0L && fileSize != null && fileSize.longValue() == resumePos) {
                    return new CompleteResult(fileSize.longValue());
                }
                return InvalidResponse.INSTANCE;
            }

            default: {
                return new FailResult(httpCode);
            }
        }
    }

    public ResponseHandler() {
    }

    static {
        ID_PATTERN = new Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$");
        RANGE_PATTERN = new Regex("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    }

    /**
     * Returns null for a null header, a header that does not match RANGE_PATTERN, or an
     * inconsistent range. A range is inconsistent when last is below first, or when last is not
     * below a known total. For example, "bytes 0-499/500" parses but "bytes 0-500/500" gives null.
     */
    public static ContentRange parseContentRange(String headerValue) {
        if (headerValue == null) {
            return null;
        }

        String value = StringUtils.trim(headerValue).toString();
        if (value == null) {
            return null;
        }

        Regex rangePattern = ResponseHandler.RANGE_PATTERN;
        Matcher matcher = rangePattern.toPattern().matcher(value);
        MatchResult matchResult;
        if (!matcher.matches()) {
            matchResult = null;
        } else {
            matchResult = new MatchResult(matcher, value);
        }
        if (matchResult == null) {
            return null;
        }

        String totalStr = matchResult.getGroups().get(3);
        Long total = Intrinsics.areEqual(totalStr, "*") ? null : NumberUtils.parseLongOrNull(totalStr);

        String firstStr = matchResult.getGroups().get(1);
        if (firstStr.length() == 0) {
            return total != null ? new ContentRange(-1L, -1L, total) : null;
        }

        Long first = NumberUtils.parseLongOrNull(firstStr);
        if (first == null) {
            return null;
        }

        long firstValue = first.longValue();
        Long last = NumberUtils.parseLongOrNull(matchResult.getGroups().get(2));
        if (last == null) {
            return null;
        }

        long lastValue = last.longValue();
        if (lastValue < firstValue) {
            return null;
        }

        return (total == null || lastValue < total.longValue())
                ? new ContentRange(firstValue, lastValue, total)
                : null;
    }
}
