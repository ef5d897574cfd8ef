/*
 * Stateless singleton that handleResponse returns when a 206 or 416 response fails its consistency
 * checks.
 */
package app.download;


public final class InvalidResponse {
   public static final InvalidResponse INSTANCE;

   static {
      INSTANCE = new InvalidResponse();
   }
}
