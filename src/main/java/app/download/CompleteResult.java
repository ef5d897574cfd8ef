/*
 * Immutable result that carries the full file size. handleResponse builds it for a 416 response
 * whose Content-Range total equals the resume position. Equality and hashing use that size alone.
 */
package app.download;


public final class CompleteResult {
   public final long total;

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CompleteResult)) {
         return false;
      } else {
         CompleteResult result = (CompleteResult)other;
         return this.total == result.total;
      }
   }

   public int hashCode() {
      return Long.hashCode(this.total);
   }

   public String toString() {
      return "Complete(total=" + this.total + ')';
   }

   public CompleteResult(long total) {
      super();
      this.total = total;
   }
}
