/*
 * Holds the probes that FormBuilder.buildForm reads, one field per form key; the class only stores
 * references and calls none of them. FeatureProbe fields answer through invoke() and StateProvider
 * fields through get(). SupplierFunction fields are read through FormBuilder.readString, so each
 * probe is evaluated lazily and separately when a form is built.
 */
package app.vpn.flags;

import app.core.SupplierFunction;
import app.vpn.state.StateProvider;

public final class DeviceProbes {

    public final FeatureProbe leanbackSource;
    public final FeatureProbe leanbackOnlySource;
    public final FeatureProbe televisionSource;
    public final StateProvider uiModeTvSource;
    public final FeatureProbe touchscreenSource;
    public final FeatureProbe fireTvSource;
    public final StateProvider leanbackLaunchSource;
    public final StateProvider lowRamSource;
    /**
     * Despite the name, buildForm reads this as a Long byte count and converts it to megabytes
     * itself.
     */
    public final StateProvider ramMbSource;
    public final SupplierFunction osBrandSource;
    public final SupplierFunction deviceSource;
    public final SupplierFunction productSource;
    public final SupplierFunction displaySource;
    public final SupplierFunction incrementalSource;
    /**
     * Unlike the other FeatureProbe fields, this one is built with kind 3 and yields a package
     * name String, so buildForm reads it with readString.
     */
    public final FeatureProbe homePackageSource;

    /**
     * Arguments arrive in the order IdentityProvider.buildProbes passes them; swapping two of the
     * same type still compiles but puts a value under the wrong key.
     */
    public DeviceProbes(FeatureProbe leanbackSource, FeatureProbe leanbackOnlySource, FeatureProbe televisionSource, StateProvider uiModeTvSource, FeatureProbe touchscreenSource, FeatureProbe fireTvSource, StateProvider leanbackLaunchSource, StateProvider lowRamSource, StateProvider ramMbSource, SupplierFunction abiSource, SupplierFunction osBrandSource, SupplierFunction deviceSource, SupplierFunction productSource, SupplierFunction displaySource, SupplierFunction incrementalSource, FeatureProbe homePackageSource) {
        this.leanbackSource = leanbackSource;
        this.leanbackOnlySource = leanbackOnlySource;
        this.televisionSource = televisionSource;
        this.uiModeTvSource = uiModeTvSource;
        this.touchscreenSource = touchscreenSource;
        this.fireTvSource = fireTvSource;
        this.leanbackLaunchSource = leanbackLaunchSource;
        this.lowRamSource = lowRamSource;
        this.ramMbSource = ramMbSource;
        this.osBrandSource = osBrandSource;
        this.deviceSource = deviceSource;
        this.productSource = productSource;
        this.displaySource = displaySource;
        this.incrementalSource = incrementalSource;
        this.homePackageSource = homePackageSource;
    }
}
