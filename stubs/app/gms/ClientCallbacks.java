// Stand-in for Play services' GoogleApiClient.ConnectionCallbacks.
package app.gms;

public interface ClientCallbacks {
}
