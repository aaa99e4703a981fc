// Stand-in for the back-end server: the operators' offers (77, 73, 71, Aden).
package stubs.server;

final class OffersArea implements StandInServer.Area {
    private final ServerState state;

    OffersArea(ServerState state) {
        this.state = state;
    }
}
