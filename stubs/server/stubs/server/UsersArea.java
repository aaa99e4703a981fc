// Stand-in for the back-end server: sub-users, balance transfer and new-account requests.
package stubs.server;

final class UsersArea implements StandInServer.Area {
    private final ServerState state;

    UsersArea(ServerState state) {
        this.state = state;
    }
}
