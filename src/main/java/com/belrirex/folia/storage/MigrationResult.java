/*
 * Mutable counters of the records written by MigrationService.migrate, plus one message for each
 * entry that threw an exception.
 */
package com.belrirex.folia.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stats container returned after a migration run.
 */
public class MigrationResult {
    public int playersMigrated;
    public int warningsMigrated;
    public int bansMigrated;
    public int mutesMigrated;
    public int ipHistoryMigrated;
    public int ipBansMigrated;
    public int auditsMigrated;
    public List<String> errors = new ArrayList<>();
}
