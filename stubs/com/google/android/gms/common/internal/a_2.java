// Stand-in for Play services' Api.Client (obfuscated name).
package com.google.android.gms.common.internal;

public interface a_2 {
}
