// Stand-in for the MOL payment SDK's MOLPayment: keeps the test-mode flag; nothing else of MOL is called.
package com.mol.payment;

public final class MOLPayment {
    private static boolean sTestMode;

    private MOLPayment() {}

    public static void setTestMode(boolean testMode) {
        sTestMode = testMode;
    }
}
