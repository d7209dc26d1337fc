/*
 * Callback reporting progress as a current value against a maximum.
 */
package com.dormerex.cyberlib.common;

public interface IProgress {
    void updateProgress(int progress, int max);
}
