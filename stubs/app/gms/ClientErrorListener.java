// Stand-in for Play services' GoogleApiClient.OnConnectionFailedListener.
package app.gms;

public interface ClientErrorListener {
}
