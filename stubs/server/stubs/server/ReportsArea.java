// Stand-in for the back-end server: reports, operation history and receipts.
package stubs.server;

final class ReportsArea implements StandInServer.Area {
    private final ServerState state;

    ReportsArea(ServerState state) {
        this.state = state;
    }
}
