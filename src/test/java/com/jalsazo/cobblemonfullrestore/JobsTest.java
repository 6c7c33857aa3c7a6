/*
 * Drives each command of the mod end to end through the shared ServerFixture. Players join and
 * leave, and test data is written straight into the pokemon store folders with write. Commands run
 * as a player or as the console, and ticks advances time so that delayed restores and backup
 * passes happen. Each test checks the printed text and compares file bytes with read, so a restore
 * is proven by the exact bytes left in the live file.
 */
package com.jalsazo.cobblemonfullrestore;

import static com.jalsazo.cobblemonfullrestore.ServerFixture.CONFIG;
import static com.jalsazo.cobblemonfullrestore.ServerFixture.CONFIG_AT_START;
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each job of the mod, driven through the stand-in server as users drive it. */
class JobsTest {

    @BeforeEach
    void setUp() {
        // The server lives for the whole run, so without this a player, a pending restore or a
        // config from an earlier test would carry over.
        ServerFixture.reset();
    }

    private static boolean online(String name) {
        // A player counts as online when the lookup by the UUID that uuid derives from the name
        // gives a non-null result; the restore tests use this to see the kick happen.
        return SERVER.method_3760().method_14602(UUID.fromString(uuid(name))) != null;
    }

    @Test
    void startWritesDefaultConfigAndDrivesTheTimer() {
        assertTrue(CONFIG_AT_START.contains("\"autoBackupIntervalMinutes\": 30"));
        assertTrue(CONFIG_AT_START.contains("\"backupOnDisconnect\": true"));
        ticks(1200);
        // 1200 ticks take the countdown from 30m to 29m 0s, so the timer counts 20 ticks to the
        // second.
        assertTrue(console("cfr autobackup status").contains("every 30 min, next run in ~29m 0s"));
    }

    @Test
    void help() {
        assertTrue(console("cfr help").contains("/cfr restore offline <name|uuid>"));
    }

    @Test
    void backupCopiesLiveFilesToDatOld() {
        SERVER.join("Alice");
        // write returns the bytes it wrote, here 100 bytes all set to 1, so the .old copies can be
        // compared byte for byte.
        byte[] pc = write(file(true, "Alice", ""), 100, 1);
        byte[] party = write(file(false, "Alice", ""), 80, 2);
        assertTrue(as("Alice", "cfr backup").contains("[Alice] [CFR] Backup complete for Alice. PC: 1, Party: 1."));
        assertArrayEquals(pc, read(file(true, "Alice", ".old")));
        assertArrayEquals(party, read(file(false, "Alice", ".old")));

        // A second backup overwrites .old with the newer live file rather than keeping the first
        // copy.
        byte[] newer = write(file(true, "Alice", ""), 120, 3);
        assertTrue(console("cfr backup Alice").contains("Backup complete for Alice."));
        assertArrayEquals(newer, read(file(true, "Alice", ".old")));
    }

    @Test
    void restoreSelfWarnsThenDisconnectsAndRestoresAfterTheDelay() {
        SERVER.join("Bea");
        byte[] live = write(file(true, "Bea", ""), 100, 1);
        byte[] old = write(file(true, "Bea", ".old"), 90, 2);
        byte[] partyOld = write(file(false, "Bea", ".old"), 90, 3);

        // The first request only warns: the live file is untouched and the player stays online.
        assertTrue(as("Bea", "cfr restore").contains("Run the same command again within 30s to CONFIRM"));
        assertArrayEquals(live, read(file(true, "Bea", "")));
        assertTrue(online("Bea"));

        // The identical second command confirms: the player is kicked at once, but the files are
        // swapped only later.
        assertTrue(as("Bea", "cfr restore").contains("Bea was disconnected: [CobblemonFullRestore]"));
        assertFalse(online("Bea"));
        // After 40 ticks the live file still holds its bytes; the restore lands on the 41st tick,
        // which is why other tests tick 41 times.
        ticks(40);
        assertArrayEquals(live, read(file(true, "Bea", "")));
        assertTrue(ticks(1).contains("[Bea] [CFR] Restore complete for Bea. PC: 1, Party: 1."));
        assertArrayEquals(old, read(file(true, "Bea", "")));
        assertArrayEquals(partyOld, read(file(false, "Bea", "")));
        // The replaced live file is kept as a .crash. file beside it; this store has just one, so
        // getFirst picks it.
        assertArrayEquals(live, read(file(true, "Bea", "").resolveSibling(files(true, "Bea", ".crash.").getFirst())));
    }

    @Test
    void restoreAnotherPlayerByOp() {
        SERVER.join("Cid");
        write(file(true, "Cid", ""), 100, 1);
        byte[] old = write(file(true, "Cid", ".old"), 90, 2);
        console("cfr restore Cid pc");
        // Appending confirm to the same command confirms the pending request, just as repeating it
        // does.
        assertTrue(console("cfr restore Cid pc confirm").contains("Cid was disconnected"));
        assertTrue(ticks(41).contains("Cid may rejoin now."));
        assertArrayEquals(old, read(file(true, "Cid", "")));
    }

    @Test
    void restoreSnapshotByIndex() {
        // With backupOnDisconnect off, the kick that the restore does writes no further .auto
        // file, so the two written below stay the only snapshots when the indices are read.
        config("{\"backupOnDisconnect\": false}");
        SERVER.join("Dan");
        write(file(true, "Dan", ""), 100, 1);
        byte[] older = write(file(true, "Dan", ".auto.20240101_000000000"), 70, 3);
        byte[] newer = write(file(true, "Dan", ".auto.20240102_000000000"), 80, 4);

        // Index 1 picks the older file: snapshots are counted from 0, newest first.
        as("Dan", "cfr restore pc snapshot 1");
        as("Dan", "cfr restore pc snapshot 1");
        ticks(41);
        assertArrayEquals(older, read(file(true, "Dan", "")));

        // The restore kicked Dan, so he joins again; index 0 then picks the newer file, and with
        // no party snapshot the result is Party: 0.
        SERVER.join("Dan");
        console("cfr restore Dan snapshot 0");
        console("cfr restore Dan snapshot 0");
        assertTrue(ticks(41).contains("Restore complete for Dan. PC: 1, Party: 0."));
        assertArrayEquals(newer, read(file(true, "Dan", "")));
    }

    @Test
    void restoreFromExternalFile() {
        SERVER.join("Eve");
        write(file(true, "Eve", ""), 100, 1);
        byte[] party = write(file(false, "Eve", ""), 100, 2);
        Path external = GAME.resolve("world/external.dat");
        byte[] data = write(external, 120, 5);
        // Without pc or party the external restore is refused, since one file can fill only one
        // store.
        assertTrue(console("cfr restore Eve from " + external).contains("A .dat file holds one store"));
        console("cfr restore Eve pc from " + external);
        console("cfr restore Eve pc from " + external);
        assertTrue(ticks(41).contains("External restore complete for Eve. PC: 1, Party: 0."));
        assertArrayEquals(data, read(file(true, "Eve", "")));
        assertArrayEquals(party, read(file(false, "Eve", "")));
    }

    @Test
    void restoreOfflinePlayerByNameRunsAtOnce() {
        SERVER.join("Fay");
        // Fay joins once before leaving; RulesTest shows that a name never seen cannot be
        // resolved.
        SERVER.leave("Fay");
        write(file(true, "Fay", ""), 100, 1);
        byte[] old = write(file(true, "Fay", ".old"), 90, 2);
        assertTrue(console("cfr restore offline Fay").contains("Run the same command again"));
        // For an offline player the confirmed restore runs at once, with no kick and no tick
        // delay.
        assertTrue(console("cfr restore offline Fay confirm").contains("Restore complete for Fay. PC: 1, Party: 0."));
        assertArrayEquals(old, read(file(true, "Fay", "")));
    }

    @Test
    void cancelDropsThePendingRestore() {
        SERVER.join("Gus");
        write(file(true, "Gus", ".old"), 90, 2);
        as("Gus", "cfr restore");
        assertTrue(as("Gus", "cfr restore cancel").contains("Pending restore cancelled."));
        // After cancel, the next request starts over with the warning instead of confirming, and
        // Gus was never kicked.
        assertTrue(as("Gus", "cfr restore").contains("Run the same command again"));
        assertTrue(online("Gus"));
    }

    @Test
    void statusShowsEachStoresFiles() {
        SERVER.join("Hal");
        write(file(true, "Hal", ""), 100, 1);
        write(file(true, "Hal", ".crash.20240101_000000"), 70, 2);
        write(file(true, "Hal", ".bak"), 70, 3);
        String out = as("Hal", "cfr status");
        assertTrue(out.contains("PC live       : ✔ 100 bytes"));
        assertTrue(out.contains("PC .dat.old   : ✘ missing"));
        assertTrue(out.contains("PC newest crash: " + uuid("Hal") + ".dat.crash.20240101_000000 (70 B"));
        assertTrue(out.contains("Party live    : ✘ missing"));
        // The .bak file is neither live, .old, .crash. nor .auto., so it is listed under other
        // files.
        assertTrue(out.contains("PC other files: " + uuid("Hal") + ".dat.bak"));
    }

    @Test
    void snapshotsListsNewestFirst() {
        SERVER.join("Ida");
        String id = uuid("Ida");
        write(file(true, "Ida", ".auto.20240101_000000000"), 70, 1);
        write(file(true, "Ida", ".auto.20240102_000000000"), 70, 2);
        write(file(false, "Ida", ".auto.20240101_000000000"), 70, 3);
        String out = as("Ida", "cfr snapshots");
        // Snapshots are numbered newest first in each store separately and paired by index, so #1
        // has no party file and shows a dash.
        assertTrue(out.contains("#0  PC: " + id + ".dat.auto.20240102_000000000  |  Party: " + id + ".dat.auto.20240101_000000000"));
        assertTrue(out.contains("#1  PC: " + id + ".dat.auto.20240101_000000000  |  Party: —"));
    }

    @Test
    void autobackupStatusForAnyPlayer() {
        SERVER.join("Jo");
        // Jo is not an op, yet the autobackup status forms answer him; 30 min and 5 snapshots are
        // the defaults.
        assertTrue(as("Jo", "cfr autobackup").contains("Auto-backup is ENABLED — every 30 min"));
        assertTrue(as("Jo", "cfr autobackup status").contains("Retaining 5 snapshot(s)/player."));
    }

    @Test
    void autobackupOffAndOnAreSaved() throws IOException {
        assertTrue(console("cfr autobackup off").contains("Auto-backup DISABLED."));
        // Switching off or on is written back to the config file, not only held in memory.
        assertTrue(Files.readString(CONFIG).contains("\"autoBackupEnabled\": false"));
        assertTrue(console("cfr autobackup status").contains("Auto-backup is DISABLED."));
        console("cfr autobackup on");
        assertTrue(Files.readString(CONFIG).contains("\"autoBackupEnabled\": true"));
    }

    @Test
    void autobackupIntervalIsSavedAndResetsTheTimer() throws IOException {
        // 100 ticks pass first, so the check below shows the countdown restarting at the full new
        // interval instead of keeping the time already spent.
        ticks(100);
        assertTrue(console("cfr autobackup interval 5").contains("interval set to 5 minute(s)."));
        assertTrue(Files.readString(CONFIG).contains("\"autoBackupIntervalMinutes\": 5"));
        assertTrue(console("cfr autobackup status").contains("every 5 min, next run in ~5m 0s"));
    }

    @Test
    void autobackupNowSnapshotsEachOnlinePlayer() {
        SERVER.join("Kim");
        SERVER.join("Lou");
        byte[] kim = write(file(true, "Kim", ""), 100, 1);
        write(file(false, "Lou", ""), 100, 2);
        // now only starts the pass; the snapshot files appear during the ticks that follow.
        assertTrue(console("cfr autobackup now").contains("Auto-backup pass started"));
        ticks(2);
        assertArrayEquals(kim, read(file(true, "Kim", "").resolveSibling(files(true, "Kim", ".auto.").getFirst())));
        assertEquals(1, files(false, "Lou", ".auto.").size());
    }

    @Test
    void scheduledPassRunsEveryInterval() {
        config("{\"autoBackupIntervalMinutes\": 1}");
        SERVER.join("Max");
        write(file(true, "Max", ""), 100, 1);
        ticks(1200);
        assertEquals(0, files(true, "Max", ".auto.").size());
        // With a 1-minute interval, no snapshot exists after 1200 ticks and one exists after the
        // 1201st.
        ticks(1);
        assertEquals(1, files(true, "Max", ".auto.").size());
    }

    @Test
    void snapshotsOnDisconnectAndOnJoinWhenEnabled() throws InterruptedException {
        write(file(true, "Ned", ""), 100, 1);
        SERVER.join("Ned");
        // By default, joining writes no snapshot but leaving does, since backupOnDisconnect starts
        // true.
        assertEquals(0, files(true, "Ned", ".auto.").size());
        SERVER.leave("Ned");
        assertEquals(1, files(true, "Ned", ".auto.").size());
        // config reloads the file, so backupOnJoin takes effect for the next join without a
        // restart.
        config("{\"backupOnJoin\": true}");
        Thread.sleep(5);
        SERVER.join("Ned");
        assertEquals(2, files(true, "Ned", ".auto.").size());
    }
}
