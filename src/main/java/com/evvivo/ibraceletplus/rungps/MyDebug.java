package com.evvivo.ibraceletplus.rungps;

/** Configuration of the application, for entire package
 */
class MyDebug {
    /**
     * Constant false, so any branch guarded by it never runs.
     */
    static final boolean LOG = false;
}
