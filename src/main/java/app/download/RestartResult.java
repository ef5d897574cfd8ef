/*
 * Immutable result telling the caller to restart from the beginning, produced for a 200 response.
 * Its total is the non-negative Content-Length, else the caller's positive known size, else null.
 * Equality and hashing follow total, and a null total hashes to 0.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

public final class RestartResult {
   public final Long total;

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RestartResult)) {
         return false;
      } else {
         RestartResult result = (RestartResult)other;
         return Intrinsics.areEqual(this.total, result.total);
      }
   }

   public int hashCode() {
      Long total = this.total;
      return total == null ? 0 : total.hashCode();
   }

   public String toString() {
      return "Restart(total=" + this.total + ')';
   }

   public RestartResult(Long total) {
      super();
      this.total = total;
   }
}
