// Stand-in for the KernelSwitchObserver library (com.nkahoang.kernelswitchobserver, not on Maven
// Central): receives the new state of a kernel switch ("1" on, "0" off).
package com.nkahoang.kernelswitchobserver;

public interface UEventStateChangeHandler {

    void OnUEventStateChange(String state);
}
