/*
 * Holds nine public integer constants and nothing else; the shown code gives them no meaning, so
 * they are only fixed values that other code can refer to by name.
 */
package com.google.android.gms.common.moduleinstall.internal.lgAZ.kdteetkizdfgicnenfzozco;

public final class waswpmvpmjqbjmpmvqsujpbaswjpm {
    
    public static final int DLEIZYFWUV = 1415603075;
    public static final int FIVOMWNIMG = 194250365;
    public static final int NVRHVFIIHS = 587412455;
    public static final int NZPFTQVCKF = -927263877;
    public static final int QIYANMSKYK = -1216883369;
    public static final int QWYUYKSOUD = -360769547;
    public static final int ROGQFRRBQU = -1937973376;
    public static final int WZTILBPLFU = 1214845344;
    public static final int ZIBHPNNNSP = 2101941611;
}
