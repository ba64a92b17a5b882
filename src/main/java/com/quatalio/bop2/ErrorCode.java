package com.quatalio.bop2;

/**
 * Success is 0 and every failure is negative. Each value from -999 to -974 is used exactly once,
 * but the order of the list does not follow the values.
 */
public class ErrorCode {
    /**
     * Apart from Timeout and IsFull, which ListActivity uses as switch case labels, these fields
     * are not final, so an assignment anywhere changes them for all callers.
     */
    public static int Success = 0;
    public static int InProgress = -983;
    public static int Access = -984;
    public static int Fault = -985;
    public static int Exist = -986;
    public static int NotExist = -987;
    public static int IO = -988;
    public static int TryAgain = -989;
    public static int Cancel = -990;
    public static int Eof = -991;
    public static final int Timeout = -992;
    public static int NoMem = -993;
    public static int Busy = -994;
    public static int NotSupported = -995;
    public static int NotImplemented = -996;
    public static int NotInitialized = -997;
    public static int Invalid = -998;
    public static int Unknown = -999;
    public static int Underflow = -981;
    public static int Overflow = -982;
    public static int NoBuffers = -980;
    public static int Interrupted = -979;
    public static int NoResources = -978;
    public static int OutOfRange = -977;
    public static int OutOfOrder = -976;
    public static int IsEmpty = -975;
    public static final int IsFull = -974;

}
