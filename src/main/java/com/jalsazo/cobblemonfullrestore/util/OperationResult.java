/*
 * Holds the outcome of a snapshot or restore as a success flag, a message and the numbers of PC
 * and party files touched; instances come only from the two static factories, since the
 * constructor is private.
 */
package com.jalsazo.cobblemonfullrestore.util;

/**
 * Immutable result of a snapshot or restore operation.
 */
public final class OperationResult {

    private final boolean success;
    private final String message;
    private final int pcFilesAffected;
    private final int partyFilesAffected;

    private OperationResult(boolean success, String message, int pcFilesAffected, int partyFilesAffected) {
        this.success = success;
        this.message = message;
        this.pcFilesAffected = pcFilesAffected;
        this.partyFilesAffected = partyFilesAffected;
    }

    public static OperationResult success(String message, int pcFilesAffected, int partyFilesAffected) {
        return new OperationResult(true, message, pcFilesAffected, partyFilesAffected);
    }

    /**
     * Both counts are fixed at zero here, so a failure never reports affected files.
     */
    public static OperationResult failure(String message) {
        return new OperationResult(false, message, 0, 0);
    }

    public boolean isSuccess()        { return success; }
    public String getMessage()        { return message; }
    public int getPcFilesAffected()   { return pcFilesAffected; }
    public int getPartyFilesAffected(){ return partyFilesAffected; }
}
