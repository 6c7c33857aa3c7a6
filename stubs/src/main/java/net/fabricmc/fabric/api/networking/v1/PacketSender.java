// Stand-in for Fabric API, which no registry here serves.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets to a player's connection; the stand-in server has no network, so it has no members. */
public interface PacketSender {
}
