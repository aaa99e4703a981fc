// Stand-in for the back-end server: SIM applications with their images.
package stubs.server;

final class SimsArea implements StandInServer.Area {
    private final ServerState state;

    SimsArea(ServerState state) {
        this.state = state;
    }
}
