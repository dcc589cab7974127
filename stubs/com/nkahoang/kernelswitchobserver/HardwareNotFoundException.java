// Stand-in for the KernelSwitchObserver library (com.nkahoang.kernelswitchobserver, not on Maven
// Central): thrown when the device has no kernel switch of the given name.
package com.nkahoang.kernelswitchobserver;

public class HardwareNotFoundException extends Exception {

    public HardwareNotFoundException(String hardwareName) {
        super("No kernel switch: " + hardwareName);
    }
}
