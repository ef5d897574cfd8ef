/*
 * Immutable result carrying the HTTP status code of any response that handleResponse does not
 * treat as 200, 206 or 416. Equality and hashing use that code alone. toString hands the code to
 * HashUtil.wrapInt with a "Fail(http=" prefix and a ")" suffix.
 */
package app.download;

import app.hashing.HashUtil;

public final class FailResult {
   public final int httpStatus;

   public String toString() {
      return HashUtil.wrapInt(this.httpStatus, "Fail(http=", ")");
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof FailResult)) {
         return false;
      } else {
         FailResult result = (FailResult)other;
         return this.httpStatus == result.httpStatus;
      }
   }

   public int hashCode() {
      return Integer.hashCode(this.httpStatus);
   }

   public FailResult(int httpStatus) {
      super();
      this.httpStatus = httpStatus;
   }
}
