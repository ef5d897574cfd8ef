package app.download;

import app.platform.CommonUtils;

/**
 * A single shared instance with no fields; compare it by identity.
 */
public final class InvalidResponse extends CommonUtils {
   public static final InvalidResponse INSTANCE;

   static {
      InvalidResponse instance = new InvalidResponse();
      INSTANCE = instance;
   }
}
