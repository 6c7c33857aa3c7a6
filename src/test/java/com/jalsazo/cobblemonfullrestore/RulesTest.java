/*
 * Checks the rules that the commands rest on, with one nested class per area: which request a
 * confirmation matches, who may reach other players, the 64-byte size floor, pruning of crash
 * files and snapshots, external and offline restores, clamping of config values and the per-tick
 * budget of a backup pass. It uses the same ServerFixture helpers as JobsTest. The outer
 * @BeforeEach also runs before the tests of each @Nested class, so every test starts from a reset
 * server.
 */
package com.jalsazo.cobblemonfullrestore;

import static com.jalsazo.cobblemonfullrestore.ServerFixture.GAME;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.SERVER;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.as;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.config;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.console;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.file;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.files;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.read;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.ticks;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.uuid;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsazo.cobblemonfullrestore.util.CfrConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, by part. */
class RulesTest {

    @BeforeEach
    void setUp() {
        ServerFixture.reset();
    }

    @Nested
    class Confirmation {
        @Test
        void aDifferentRequestReplacesThePendingOneAndPcLeavesThePartyAlone() {
            SERVER.join("Oli");
            byte[] pcOld = write(file(true, "Oli", ".old"), 90, 2);
            byte[] partyLive = write(file(false, "Oli", ""), 100, 3);
            write(file(false, "Oli", ".old"), 90, 4);

            as("Oli", "cfr restore party");
            // A party request is pending, so a pc request does not confirm it: it replaces it and
            // warns again.
            assertTrue(as("Oli", "cfr restore pc").contains("Run the same command again"));
            assertArrayEquals(partyLive, read(file(false, "Oli", "")));

            assertTrue(as("Oli", "cfr restore pc").contains("Oli was disconnected"));
            assertTrue(ticks(41).contains("Restore complete for Oli. PC: 1, Party: 0."));
            assertArrayEquals(pcOld, read(file(true, "Oli", "")));
            // Restoring pc leaves the party live file as it was, although a party .old exists.
            assertArrayEquals(partyLive, read(file(false, "Oli", "")));
        }
    }

    @Nested
    class Permission {
        @Test
        void onlyOpsReachOtherPlayersAndOfflineRestores() {
            SERVER.join("Pam");
            SERVER.join("Quin");
            write(file(true, "Quin", ""), 100, 1);
            // For a non-op these forms give the dispatcher's error for a line that finds no
            // command it may run, since nodes whose requirement fails are passed over.
            assertTrue(as("Pam", "cfr backup Quin").contains("Unknown or incomplete command"));
            assertTrue(as("Pam", "cfr restore Quin").contains("Unknown or incomplete command"));
            assertTrue(as("Pam", "cfr restore offline Quin").contains("Unknown or incomplete command"));
            // Nothing was written on Quin's behalf.
            assertFalse(Files.exists(file(true, "Quin", ".old")));

            SERVER.op("Pam");
            assertTrue(as("Pam", "cfr backup Quin").contains("Backup complete for Quin."));
        }

        @Test
        void theConsoleMustNameAPlayer() {
            // From the console, the self forms have no player to act on and are refused.
            assertTrue(console("cfr backup").contains("You must be in-game. Use /cfr backup <player>."));
            assertTrue(console("cfr restore").contains("You must be in-game."));
        }
    }

    @Nested
    class Backup {
        @Test
        void smallFilesAreNotCopiedAndOneMissingStoreOnlyWarns() {
            SERVER.join("Rex");
            write(file(true, "Rex", ""), 63, 1);
            // 63 bytes is one below the floor: the PC file is skipped, and with the party also
            // missing the backup fails outright.
            assertTrue(as("Rex", "cfr backup").contains(
                    "Backup failed — no .dat files found. PC .dat too small (63 bytes) — not backed up. Party .dat missing."));
            assertFalse(Files.exists(file(true, "Rex", ".old")));

            write(file(true, "Rex", ""), 64, 1);
            // At 64 bytes the PC file is copied, and the missing party becomes only a warning.
            assertTrue(as("Rex", "cfr backup").contains(
                    "Backup complete for Rex. PC: 1, Party: 0. Warnings: Party .dat missing."));
        }
    }

    @Nested
    class Restore {
        @Test
        void crashFilesArePrunedToTheLimit() {
            // With a limit of 2, the restore's new crash file makes three; the oldest by name,
            // dated 20200101, is deleted.
            config("{\"maxCrashFilesPerPlayer\": 2}");
            SERVER.join("Sam");
            byte[] live = write(file(true, "Sam", ""), 100, 1);
            write(file(true, "Sam", ".old"), 90, 2);
            write(file(true, "Sam", ".crash.20200101_000000"), 70, 3);
            write(file(true, "Sam", ".crash.20200102_000000"), 70, 4);
            as("Sam", "cfr restore pc");
            as("Sam", "cfr restore pc");
            ticks(41);
            List<String> crashes = files(true, "Sam", ".crash.");
            // files sorts by name, so the surviving 2020 file comes first and the new crash file,
            // holding the displaced live bytes, second.
            assertEquals(List.of(uuid("Sam") + ".dat.crash.20200102_000000"), crashes.subList(0, 1));
            assertEquals(2, crashes.size());
            assertArrayEquals(live, read(file(true, "Sam", "").resolveSibling(crashes.get(1))));
        }

        @Test
        void aMissingBackupOrSnapshotFailsWithItsMessage() {
            SERVER.join("Tom");
            byte[] live = write(file(true, "Tom", ""), 100, 1);
            as("Tom", "cfr restore pc");
            as("Tom", "cfr restore pc");
            // With no .old, the confirm still kicks Tom, but the restore fails after the delay and
            // leaves the live file.
            assertTrue(ticks(41).contains("Restore failed. No PC backup (.dat.old) found."));
            assertArrayEquals(live, read(file(true, "Tom", "")));

            // Tom joins again because the failed restore had kicked him.
            SERVER.join("Tom");
            as("Tom", "cfr restore pc snapshot 5");
            as("Tom", "cfr restore pc snapshot 5");
            assertTrue(ticks(41).contains("Restore failed. No PC snapshot at index 5."));
        }
    }

    @Nested
    class Snapshots {
        @Test
        void prunedToTheLimitKeepingTheNewest() {
            config("{\"maxSnapshotsPerPlayer\": 2}");
            SERVER.join("Uma");
            write(file(true, "Uma", ""), 100, 1);
            write(file(true, "Uma", ".auto.20200101_000000000"), 70, 2);
            write(file(true, "Uma", ".auto.20200102_000000000"), 70, 3);
            console("cfr autobackup now");
            ticks(1);
            List<String> snapshots = files(true, "Uma", ".auto.");
            // The pass adds a third snapshot; pruning to 2 drops the 20200101 file, so the
            // 20200102 one now sorts first.
            assertEquals(2, snapshots.size());
            assertEquals(uuid("Uma") + ".dat.auto.20200102_000000000", snapshots.get(0));
        }
    }

    @Nested
    class ExternalFile {
        @Test
        void aMissingPathIsRefusedAndASmallFileIsNotRestored() {
            SERVER.join("Vic");
            byte[] live = write(file(false, "Vic", ""), 100, 1);
            // A path that does not exist is refused as soon as the command runs, before any
            // confirmation.
            assertTrue(console("cfr restore Vic party from " + GAME.resolve("world/none.dat"))
                    .contains("File not found or not a regular file"));
            Path small = GAME.resolve("world/small.dat");
            write(small, 63, 9);
            console("cfr restore Vic party from " + small);
            console("cfr restore Vic party from " + small);
            // A 63-byte file gets through the command and the confirmation but is rejected when
            // the restore runs after the delay, and the party file keeps its bytes.
            assertTrue(ticks(41).contains("External file is too small (< 64 bytes)"));
            assertArrayEquals(live, read(file(false, "Vic", "")));
        }
    }

    @Nested
    class Offline {
        @Test
        void aNameNeverSeenIsRefusedAndAUuidIsTakenAsItIs() {
            // Nobody has never joined, so the name cannot be turned into a UUID.
            assertTrue(console("cfr restore offline Nobody").contains("Could not resolve \"Nobody\""));
            byte[] old = write(file(true, "Wes", ".old"), 90, 2);
            console("cfr restore offline " + uuid("Wes"));
            // Wes has never joined either, but a UUID string is used as given, and the result
            // names the UUID.
            assertTrue(console("cfr restore offline " + uuid("Wes")).contains("Restore complete for " + uuid("Wes")));
            assertArrayEquals(old, read(file(true, "Wes", "")));
        }
    }

    @Nested
    class Config {
        @Test
        void outOfRangeValuesAreClampedOnLoad() {
            config("{\"restoreDelayTicks\": 500, \"maxSnapshotsPerPlayer\": 0, \"autoBackupIntervalMinutes\": -3}");
            // 500 is clamped down to 200, while 0 and -3 are raised to 1.
            assertEquals(200, CfrConfig.get().restoreDelayTicks);
            assertEquals(1, CfrConfig.get().maxSnapshotsPerPlayer);
            assertEquals(1, CfrConfig.get().autoBackupIntervalMinutes);
        }
    }

    @Nested
    class AutoBackup {
        @Test
        void budgetPlayersATickAndThoseWhoLeftAreSkipped() {
            // With backupOnDisconnect off, Zed's leaving below writes no snapshot, so any .auto
            // file for Zed could come only from the pass.
            config("{\"backupOnDisconnect\": false, \"playersPerTickBudget\": 2}");
            for (String name : List.of("Xia", "Yan", "Zed")) {
                SERVER.join(name);
                write(file(true, name, ""), 100, 1);
            }
            console("cfr autobackup now");
            ticks(1);
            // With a budget of 2, the first tick backs up the first two who joined, Xia and Yan,
            // and Zed waits.
            assertEquals(1, files(true, "Xia", ".auto.").size());
            assertEquals(1, files(true, "Yan", ".auto.").size());
            assertEquals(0, files(true, "Zed", ".auto.").size());
            SERVER.leave("Zed");
            ticks(1);
            // Zed left before his turn, so the next tick skips him.
            assertEquals(0, files(true, "Zed", ".auto.").size());
        }
    }
}
