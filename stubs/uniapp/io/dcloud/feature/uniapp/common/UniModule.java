/*
 * Stand-in for the uni-app runtime (no registry serves its SDK): the base class of a native
 * module. Only what SmartRingModule uses: the instance whose context the module runs in, which
 * the host sets before it calls the module's methods.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
